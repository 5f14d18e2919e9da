package app.auth

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import app.util.EmulatorDetector
import com.alvavan.android.ptp.branding.BrandUrl
import java.util.Locale

/**
 * Resolves the API base URL.
 *
 * Priorities:
 * 1. User-configured server override in [PreferenceManager] (key "PREF_API_SERVER_OVERRIDE")
 * 2. Emulator without an override: 10.0.2.2:4567 (for local dev)
 * 3. The default host from the brand configuration
 *
 * An empty default host throws, even when an override is set.
 * The URL always gets a scheme ("https://" if none is given) and ends with "/".
 */
class ApiBaseUrl {
    companion object ApiBaseUrlResolver {
        @JvmStatic
        fun getBaseUrl(context: Context): String {
            return buildBaseUrl(context)
        }

        /**
         * Parses a server URL and extracts the host and scheme.
         *
         * @param urlString The full server URL (e.g., "https://example.com" or "http://localhost:4567")
         * @return Pair of (host, scheme); the host falls back to [urlString] and the scheme to "https".
         * A blank [urlString] gives ("", "https").
         */
        fun parseServerUrl(urlString: String): Pair<String, String> {
            if (urlString.isBlank()) {
                return "" to "https"
            }

            val uri = Uri.parse(urlString)
            val host = uri.authority?.takeIf { it.isNotBlank() } ?: urlString
            val scheme = uri.scheme?.takeIf { it.isNotBlank() } ?: "https"
            return host to scheme
        }

        fun buildBaseUrl(context: Context): String {
            val defaultHostUrl = getDefaultHost()
            // Checked before the override is read, so a missing default host throws even when an
            // override would be used.
            require(defaultHostUrl.isNotEmpty()) { "Missing defaultHostUrl in BrandConfiguration.json" }

            val serverOverride = getServerOverride(context)
            var baseApiUrl = defaultHostUrl
            if (serverOverride.isNotBlank()) {
                baseApiUrl = serverOverride
            }
            if (EmulatorDetector.isEmulator() && serverOverride.isBlank()) {
                baseApiUrl = "http://10.0.2.2:4567"
            }

            val completeBaseUrl = when {
                baseApiUrl.lowercase(Locale.US).startsWith("https://") -> baseApiUrl
                baseApiUrl.lowercase(Locale.US).startsWith("http://") -> baseApiUrl
                else -> "https://$baseApiUrl"
            }

            val finalUrl = if (!completeBaseUrl.endsWith("/")) {
                "$completeBaseUrl/"
            } else {
                completeBaseUrl
            }

            Log.d("BaseApiURLUtil", " Using base URL: apiBaseUrl:$finalUrl")
            return finalUrl
        }

        fun getDefaultHost(): String = BrandUrl.defaultHost.url

        fun getServerOverride(context: Context): String {
            // A missing key gives "". A whitespace-only override trims to "" and counts as absent.
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PREF_API_SERVER_OVERRIDE", "")
                ?.trim()
                .orEmpty()
        }
    }
}
