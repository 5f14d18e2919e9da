/*
 * Shared helpers for the tests in this package. They install packages into Robolectric's package
 * manager, including Play services at the version the client library names, and poll a condition
 * while driving the main looper.
 */
package com.rsa.mobilesdk.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Device set-up and waiting shared by the com.rsa tests. */
public final class RsaTestSupport {

    private RsaTestSupport() {
    }

    /** Installs Google Play services as a device has it. */
    public static void installPlayServices(Context context) {
        // The library's own package name and version code make the installed package match what
        // the library checks for.
        installPackage(context, GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE,
                GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    public static void installPackage(Context context, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // The nested ApplicationInfo is filled and enabled so lookups through it see an installed,
        // enabled app.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper (and its delayed messages) until the condition holds, at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends both the loop and the test.
                fail("condition not reached");
            }
            // Each pass advances the looper clock by 100 ms and sleeps 20 ms of real time. Within
            // the 20 s wall-clock limit that is at most about 1000 passes, roughly 100 s of looper
            // time for delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
