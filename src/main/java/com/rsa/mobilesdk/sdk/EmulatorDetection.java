/*
 * Decides whether the app is running on an emulator by running up to three checks in a fixed
 * order: a flag array, then installed launchable packages, then known file paths. Each check stops
 * at its first hit and records that check's code and the matching index through the inherited log
 * methods. detectEmulator runs a check only when every earlier check found nothing, and returns
 * the three results. getLogs then hands back whatever those checks recorded.
 */
package com.rsa.mobilesdk.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class EmulatorDetection extends LogCollector {

    /**
     * May be null; checkPackages then skips the package lookup, logs that the context is missing
     * and reports false.
     */
    private Context mContext;
    private static final String TAG= "EmulatorDetection";

    public EmulatorDetection(Context mContext, boolean isLogEnabled) {
        super(isLogEnabled);
        this.mContext = mContext;
    }

    /**
     * Scans BASIC in order and stops at the first true entry, logging code 2007 with that entry's
     * index. For example, with entries false, false, true it logs "2007" and "2" and returns true.
     * An empty array returns false.
     */
    private boolean checkBasic() {

        boolean result = false;

        for (int i = 0; i < EmulatorDetectConstants.BASIC.length; i++) {
            Boolean item = EmulatorDetectConstants.BASIC[i];
            if (item) {
                result = true;
                addSpecificCheckLogs(String.valueOf(2007),String.valueOf(i));
                break;
            }
        }
        return result;
    }

    private boolean checkPackages() {
        boolean result = false;
        if (mContext != null) {
            PackageManager pm = mContext.getPackageManager();
            int index = 0;
            for (String pkg : EmulatorDetectConstants.PACKAGES) {
                // Returns null when the package is not installed or has no launcher activity; the
                // query below then checks that the intent actually resolves to an activity.
                Intent tryIntent = pm.getLaunchIntentForPackage(pkg);
                if (tryIntent != null) {
                    if (!pm.queryIntentActivities(tryIntent,
                            PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                        result = true;
                        addSpecificCheckLogs(String.valueOf(2001), String.valueOf(index));
                        break;
                    }
                }
                // Incremented only after a non-matching entry, because break skips it, so the
                // logged index is the position of the matching package in PACKAGES.
                index++;
            }
        } else {
            RsaLogger.log(TAG, "Context is missing to identify packages");
        }
        return result;
    }

    private boolean checkFiles() {

        // The || short-circuits, so later groups are checked only when earlier ones found nothing.
        // At most one file hit is logged, and the group order decides which code appears.
        return checkFiles(EmulatorDetectConstants.PIPES, 2003) ||
                checkFiles(EmulatorDetectConstants.GENY_FILES, 2002) ||
                checkFiles(EmulatorDetectConstants.ANDY_FILES, 2004) ||
                checkFiles(EmulatorDetectConstants.NOX_FILES, 2005);
    }

    /**
     * checkCode is the code written to the log; index is the position within targets.
     */
    private boolean checkFiles(String[] targets,int checkCode) {
        // Index of the path being tried. If the second path exists, it logs checkCode and "1".
        int index = 0;
        for (String path : targets) {
            File file = new File(path);
            if (file.exists()) {
                addSpecificCheckLogs(String.valueOf(checkCode),String.valueOf(index));
                return true;
            }
            index++;
        }
        return false;
    }

    private boolean checkQEmuDrivers() {
        try {
            for (File drivers_file : new File[]{new File("/proc/tty/drivers"),
                    new File("/proc/cpuinfo")}) {
                if (drivers_file != null && drivers_file.exists()
                        && drivers_file.canRead()) {
                    byte[] data = new byte[1024];
                    try {
                        InputStream is = new FileInputStream(drivers_file);
                        is.read(data);
                        is.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    String driver_data = new String(data);
                    int index = 0;

                    for (String known_qemu_drivers : EmulatorDetectConstants.QEMU_DRIVERS) {
                        if (driver_data.contains(known_qemu_drivers)) {
                            addSpecificCheckLogs(String.valueOf(2006),String
                                    .valueOf(index));
                            return true;
                        }
                        index++;
                    }

                }
            }
        } catch (Exception exception) {
            RsaLogger.log(TAG,exception.getMessage());
        }
        return false;
    }

    /**
     * detectEmulator: does detection of emulator
     * @return  Boolean array with results of each type of detection
     */
    public Boolean[] detectEmulator () {
        RsaLogger.log(TAG,"--Emulator CHECK START--");
        // Each later stage runs only if the earlier ones returned false. At most one element ends
        // up true, and a false after a true means "not run", not "not found". For example, a basic
        // hit gives {true, false, false}.
        boolean basicResult=checkBasic();
        boolean packageResult=false;
        if (!basicResult) {
            packageResult = checkPackages();
        }
        boolean fileResult = false;
        if (!basicResult && !packageResult) {
            fileResult = checkFiles();
        }

        Boolean[] result = {basicResult, packageResult, fileResult};
        RsaLogger.log(TAG,"--Emulator CHECK END--");
        return result;
    }

    /**
     * getLogs: collects logs of the status of each detection
     * Note that logs will be collected only if isLogEnabled is true
     * @return all logs
     */
    public String getLogs() {
        // Wraps the collected entries in a JSON object keyed by "EmulatorDetection".
        return super.getLogs(TAG);
    }

}
