/*
 * Static lookup data for emulator checks; the private constructor keeps the class from being
 * instantiated.
 */
package com.rsa.mobilesdk.sdk;

import android.os.Build;

/**
 * What EmulatorDetection looks for: build properties, emulator packages, files and drivers.
 */
final class EmulatorDetectConstants {

    private EmulatorDetectConstants() {
    }

    /**
     * Build properties as emulator images set them; each entry is one check.
     */
    static final Boolean[] BASIC = {
            Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown"),
            Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for"),
            Build.MANUFACTURER.contains("Genymotion"),
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"),
            "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || Build.PRODUCT.startsWith("sdk_gphone"),
            "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE) || "vbox86".equals(Build.HARDWARE)
    };

    /**
     * Package names matched against installed apps.
     */
    static final String[] PACKAGES = {
            "com.google.android.launcher.layouts.genymotion",
            "com.bluestacks",
            "com.bluestacks.appmart",
            "com.bignox.app",
            "com.vphone.launcher",
            "com.microvirt.launcher",
            "com.android.emulator.smoketests"
    };

    /**
     * Absolute device paths, like GENY_FILES.
     */
    static final String[] PIPES = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe"
    };

    static final String[] GENY_FILES = {
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd"
    };

    /**
     * Bare file names with no directory, unlike PIPES and GENY_FILES, as are NOX_FILES.
     */
    static final String[] ANDY_FILES = {
            "fstab.andy",
            "ueventd.andy.rc"
    };

    static final String[] NOX_FILES = {
            "fstab.nox",
            "init.nox.rc",
            "ueventd.nox.rc"
    };

    static final String[] QEMU_DRIVERS = {
            "goldfish"
    };
}
