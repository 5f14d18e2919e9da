/*
 * Keeps the most recent engine error reported by a scan and prints its stack trace.
 */
package com.fenvarel.mvip.deviceHygiene;

import android.content.Context;

import com.symantec.starmobile.stapler.StaplerException;

public class ScanReporter {

    public StaplerException lastError;

    public ScanReporter(Context context) {
    }


    public void reportError(String scanType, String target, StaplerException ex) {
        ex.printStackTrace();
        this.lastError = ex;
    }
}
