/*
 * Wraps Log.d; a null message is logged as the text "null".
 */
package logging;

import android.util.Log;

/**
 * Debug logging to logcat.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
