/*
 * Debug logging helpers that write to the Android log only while MobileAPI.ENABLE_LOGS is set.
 * Long messages are split into 1000-character pieces so that each one fits in a log line.
 */
package com.rsa.mobilesdk.sdk;

import android.util.Log;

public class RsaLogger {

    public static void log(String tag, String message) {
        if (MobileAPI.ENABLE_LOGS) {
            Log.d(tag, message);
        }
    }

    public static void logLengthy(String tag, String message) {
        if (MobileAPI.ENABLE_LOGS) {
            printLengthyLogs(tag, message);
        }
    }

    private static void printLengthyLogs(String debugTag, String payload) {
        try {
            int chunkSize = 1000;
            // Example: a 2500-character payload loops three times, covering 0–1000, 1000–2000 and
            // 2000–2500. A payload of exactly 2000 characters also gets a third, empty piece.
            for (int loopCtr = 0; loopCtr <= payload.length() / chunkSize; loopCtr++) {
                int start = loopCtr * chunkSize;
                int end = (loopCtr + 1) * chunkSize;
                end = end > payload.length() ? payload.length() : end;
                Log.d(debugTag, payload.substring(start, end));
            }

        } catch (Exception e) {
            Log.d(debugTag, e.getMessage());
        }
    }

    /**
     * Logs only the exception message, without the stack trace.
     */
    public static void withCause(String tag, Exception ex) {
        if (MobileAPI.ENABLE_LOGS) {
            Log.d(tag, ex.getMessage());
        }
    }
}
