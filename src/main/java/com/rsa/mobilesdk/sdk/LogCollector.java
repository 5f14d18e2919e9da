/*
 * Keeps an in-memory list of timestamped strings while logging is enabled, and serializes them
 * into a JSON object under a caller-given key. Subclasses add entries through addLog and
 * addSpecificCheckLogs and read them back through getLogs.
 */
package com.rsa.mobilesdk.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LogCollector {

    private List<String> mLogs;
    private boolean mLogEnabled;
    private static final String TAG = "LogCollector";

    LogCollector(boolean LogEnabled) {
        this.mLogs = new ArrayList<>();
        this.mLogEnabled = LogEnabled;
    }

    protected void addLog(String result) {
        if (mLogEnabled && mLogs != null) {
            // Stored as "<millis>-<result>".
            mLogs.add(System.currentTimeMillis() + "-" + result);
        }
    }
    /**
     * For example, code "2001" with result "3" stores "<millis>-2001-3". It also prints to logcat
     * under LogCollector's own tag rather than the subclass's.
     */
    protected void addSpecificCheckLogs(String checkCode, String result) {
        if (mLogEnabled && mLogs != null) {
            mLogs.add(System.currentTimeMillis() + "-" + checkCode + "-" + result);
        }
        printSpecificCheckLog(TAG,checkCode,result);
    }

    /**
     * Produces, for example, {"EmulatorDetection":["<millis>-2007-0"]}. It gives an empty array
     * when nothing was logged and null if building the JSON throws.
     */
    protected String getLogs(String TAG) {
        JSONObject logRes = null;
        try {
            logRes = new JSONObject();
            JSONArray jsonLogArray = new JSONArray();
            if (mLogs != null) {
                  for (String item : mLogs) {
                    jsonLogArray.put(item);
                }
            }
            logRes.put(TAG, jsonLogArray);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        assert logRes != null;
        return logRes.toString();

    }
    protected boolean isLogEnabled(){
        return mLogEnabled;
    }

    protected void printSpecificCheckLog(String TAG, String checkCode, String _specificResult) {
        if (mLogEnabled) {
            // For example, code "2001" and result "3" give "2001@3@1".
            String specifcCheckLog = checkCode + "@" + _specificResult + "@" + 1;
            Log.i(TAG, specifcCheckLog);
        }
    }
}
