package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

class FeatureFlags {
    /**
     * The context argument is never read, so every caller receives false.
     */
    companion object {
        // Feature toggle; currently always off.
        @SuppressWarnings("UNUSED")
        fun isEnabled(context: Context): Boolean =
            false

        /**
         * Rooted-device check: a test-keys build, an su binary on the usual paths, or an
         * installed root manager.
         */
        @JvmStatic
        fun isJailbroken(context: Context): Boolean {
            if (Build.TAGS?.contains("test-keys") == true) return true
            val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/xbin/su")
            if (suPaths.any { File(it).exists() }) return true
            return listOf("eu.chainfire.supersu", "com.topjohnwu.magisk", "com.noshufou.android.su").any {
                try {
                    context.packageManager.getPackageInfo(it, 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            }
        }
    }
}
