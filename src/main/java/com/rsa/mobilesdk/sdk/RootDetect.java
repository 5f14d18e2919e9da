/*
 * Decides whether the device looks rooted by running three checks in order, stopping at the first
 * hit: a test-keys build tag, an existing su-related file, then an installed root management
 * package. execute runs them on the calling thread or on a single-thread executor, and detect
 * hands the verdict and the log built through LogCollector to the assigner. Context and assigner
 * are held weakly, so a collected context skips the package check and a collected assigner drops
 * the result.
 */
package com.rsa.mobilesdk.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local rooted-device check: su binaries, test-keys builds and root management apps. The result
 * and, when logging is on, the matching check go to the DeviceInfoAssigner.
 */
class RootDetect extends LogCollector {

    private static final String TAG = "RootDetect";

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup", "/system/xbin/mu", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"
    };

    private static final String[] ROOT_PACKAGES = {
            "com.noshufou.android.su", "com.thirdparty.superuser", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.topjohnwu.magisk", "com.zachspong.temprootremovejb",
            "com.ramdroid.appquarantine"
    };

    private final WeakReference<Context> mContextWeakReference;
    private final WeakReference<DeviceInfoAssigner> mDeviceInfoReference;
    /**
     * True when the caller already runs off the main thread; execute then blocks until the checks
     * finish.
     */
    private final boolean mIsOnWorkerThread;
    private ExecutorService mExecutorService;

    RootDetect(Context context, boolean isOnWorkerThread, boolean logEnabled, DeviceInfoAssigner deviceInfo) {
        super(logEnabled);
        mContextWeakReference = new WeakReference<>(context);
        mDeviceInfoReference = new WeakReference<>(deviceInfo);
        mIsOnWorkerThread = isOnWorkerThread;
    }

    /**
     * Runs the checks on the caller when it is a worker thread, else on a background thread.
     * Called once per instance.
     */
    void execute() {
        if (mIsOnWorkerThread) {
            detect();
        } else {
            if (mExecutorService == null) {
                mExecutorService = Executors.newSingleThreadExecutor();
            }
            // The task is queued before shutdown, which lets queued tasks finish while accepting
            // no new ones.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    detect();
                }
            });
            // the thread ends once the checks are done
            mExecutorService.shutdown();
        }
    }

    private void detect() {
        RsaLogger.log(TAG, "--Root CHECK START--");
        // Stops at the first check that finds root; codes 1001 build tags, 1002 su file, 1003 app.
        boolean rooted = checkBuildTags() || checkSuFiles() || checkRootPackages();
        RsaLogger.log(TAG, "--Root CHECK END--");
        // The result is only delivered while the assigner is still reachable.
        DeviceInfoAssigner deviceInfo = mDeviceInfoReference.get();
        if (deviceInfo != null) {
            deviceInfo.setRootDetectResult(rooted);
            deviceInfo.setLogs(getLogs(TAG));
        }
    }

    private boolean checkBuildTags() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            // A build-tag hit has no index, so it is logged with detail "0".
            addSpecificCheckLogs(String.valueOf(1001), "0");
            return true;
        }
        return false;
    }

    private boolean checkSuFiles() {
        for (int i = 0; i < SU_PATHS.length; i++) {
            if (new File(SU_PATHS[i]).exists()) {
                // Logs the index of the path found, e.g. /system/xbin/su gives 1002 with "1".
                addSpecificCheckLogs(String.valueOf(1002), String.valueOf(i));
                return true;
            }
        }
        return false;
    }

    private boolean checkRootPackages() {
        // Without a live context the package check counts as not rooted.
        Context context = mContextWeakReference.get();
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        for (int i = 0; i < ROOT_PACKAGES.length; i++) {
            try {
                // Returns normally only for an installed package; an absent one throws and the
                // loop tries the next name.
                pm.getPackageInfo(ROOT_PACKAGES[i], 0);
                // Logs the index of the package found, e.g. eu.chainfire.supersu gives 1003 with
                // "2".
                addSpecificCheckLogs(String.valueOf(1003), String.valueOf(i));
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    void releaseResources() {
        RsaLogger.log(TAG, "releaseResources()");
        // Does nothing when the checks ran on the caller's thread, since no executor exists, or
        // after execute has already shut the executor down.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
        }
    }
}
