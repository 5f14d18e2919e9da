package app.auth

import android.content.Context

/** Checks the API base URL configuration at startup. */
object ApiInitializer {
    /**
     * The result is discarded. The call only fails fast when no default host is configured.
     */
    fun initialize(context: Context) {
        // Resolve the base URL early; throws if no default host is configured.
        ApiBaseUrl.buildBaseUrl(context)
    }
}
