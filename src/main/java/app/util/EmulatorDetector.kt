/*
 * Returns true as soon as any one build property check matches, evaluated left to right; a device
 * matching none is treated as real hardware.
 */
package app.util

import android.os.Build

/** Tells whether the app runs on an emulator, from the build properties the emulator images set. */
object EmulatorDetector {
    /**
     * Reads the Build fields on each call; nothing is cached.
     */
    @JvmStatic
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            Build.PRODUCT.startsWith("sdk") || Build.PRODUCT == "google_sdk"
}
