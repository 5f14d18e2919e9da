package app.util

import android.content.Context

class FeatureFlags {
    /**
     * The context argument is never read, so every caller receives false.
     */
    companion object {
        // Feature toggle; currently always off.
        @SuppressWarnings("UNUSED")
        fun isEnabled(context: Context): Boolean =
            false
    }
}
