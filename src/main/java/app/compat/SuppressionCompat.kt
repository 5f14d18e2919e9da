package app.compat

import app.compat.base.ThrowableCompatBase

/**
 * Uses [Throwable.addSuppressed] when the running API level supports it (API 19+)
 * or when the API level cannot be read.
 * Falls back to the [ThrowableCompatBase] implementation otherwise.
 */
open class SuppressionCompat : ThrowableCompatBase() {

    private fun isSdkAtLeast(apiLevel: Int): Boolean {
        val sdkVersion = SdkVersionHolder.sdkVersion
        // A null version (no android.os.Build, or the read failed) counts as new enough, so the
        // platform call is tried.
        return sdkVersion == null || sdkVersion >= apiLevel
    }

    /**
     * Needed for the cast to java.lang.Throwable, which is how addSuppressed is reached here.
     */
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            (cause as java.lang.Throwable).addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    /** SDK_INT read by reflection once; null when unavailable or not positive. */
    private object SdkVersionHolder {
        @JvmField
        val sdkVersion: Int? = (
            try {
                Class.forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")
                    .get(null) as? Int
            } catch (e: Throwable) {
                // Any failure, including a missing Build class off-device, leaves the version
                // unknown.
                null
            }
            )?.takeIf { it > 0 }
    }
}
