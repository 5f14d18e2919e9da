package app.compat.modern

import app.compat.SuppressionCompat
import app.compat.handler.AuthHandler
import app.compat.handler.modern.ModernAuthHandler

/**
 * Provides [ModernAuthHandler] on API 34 and above, or when the API level
 * cannot be read, and falls back to the inherited handler otherwise.
 */
open class ModernCompat : SuppressionCompat() {

    /**
     * Same rule as the parent's private check: an unknown version counts as new enough.
     */
    private fun isSdkAtLeast(apiLevel: Int): Boolean {
        val sdkVersion = SdkVersionHolder.sdkVersion
        return sdkVersion == null || sdkVersion >= apiLevel
    }

    override fun createAuthHandler(): AuthHandler =
        if (isSdkAtLeast(34)) {
            // Also chosen when the SDK version cannot be read.
            ModernAuthHandler()
        } else {
            super.createAuthHandler()
        }

    /** SDK_INT read by reflection once; null when unavailable or not positive. */
    private object SdkVersionHolder {
        /**
         * A separate holder from the one in SuppressionCompat, each reading SDK_INT once.
         */
        @JvmField
        val sdkVersion: Int? = (
            try {
                Class.forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")
                    .get(null) as? Int
            } catch (e: Throwable) {
                null
            }
            )?.takeIf { it > 0 }
    }
}
