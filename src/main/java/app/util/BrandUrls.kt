/*
 * Builds brand web-page Uris from BrandUrl entries. getBrandUrl and the two shortcut methods read
 * the server override from ApiBaseUrl. buildUri then puts the override's host and protocol in
 * place of those in the entry's url, keeps the url's path and query, and appends a requested_lang
 * parameter derived from the default locale. The general conditions and privacy pages keep their
 * own host whatever the override is.
 */
package app.util

import android.content.Context
import android.net.Uri
import app.auth.ApiBaseUrl
import com.alvavan.android.ptp.branding.BrandUrl
import java.util.Locale

class BrandUrls {
    companion object {
        @JvmStatic
        fun getBrandUrl(
            context: Context,
            brandURL: BrandUrl,
        ): Uri {
            val hostname = ApiBaseUrl.getServerOverride(context)

            return when (brandURL) {
                // These two entries are built without the override, so they always point at the
                // host written in their own url.
                BrandUrl.generalConditions, BrandUrl.privacyAndSecurity -> {
                    buildUri(brandURL.url) // no hostname override for these
                }
                else -> {
                    return buildUri(brandURL.url, hostname)
                }
            }
        }

        fun getAccountNumberUrl(context: Context): Uri =
            buildUri(BrandUrl.retrieveAccountNumber.url, ApiBaseUrl.getServerOverride(context))

        fun getResetPasswordUrl(context: Context): Uri =
            buildUri(BrandUrl.resetPassword.url, ApiBaseUrl.getServerOverride(context))

        private fun buildUri(
            url: String,
            hostname: String? = null,
        ): Uri {
            // Host and protocol start from the entry's own url; the first component of
            // parseServerUrl's result is taken as the host, the second as the protocol.
            var (host, protocol) = ApiBaseUrl.parseServerUrl(url)

            // A null, empty or whitespace-only override leaves the url's own host and protocol in
            // place.
            if (hostname != null && !hostname.isBlank()) {
                // Override the hostname and protocol with the given server override
                val (newHostname, newProtocol) = ApiBaseUrl.parseServerUrl(hostname)
                host = newHostname
                protocol = newProtocol
            }

            // append the language query param
            return try {
                val uri = Uri.parse(url)
                val uriBuilder = Uri.Builder()
                    .scheme(protocol)
                    .encodedAuthority(host)
                    .appendEncodedPath(uri.encodedPath?.removePrefix("/"))

                // Query parameters are copied one value per name, because getQueryParameter
                // returns only the first value of a repeated name.
                uri.queryParameterNames.forEach { uriBuilder.appendQueryParameter(it, uri.getQueryParameter(it)) }
                uriBuilder.appendQueryParameter("requested_lang", resolveLanguageTag())

                uriBuilder.build()
            } catch (e: Exception) {
                // Any failure while parsing or building yields Uri.EMPTY instead of throwing to
                // the caller.
                Uri.EMPTY
            }
        }

        // map the default locale to the requested_lang value
        private fun resolveLanguageTag(): String {
            val lang = Locale.getDefault().language
            val country = Locale.getDefault().country
            // For example, fr-CA gives "fr", fr-FR gives "fr_fr" and zh-TW gives "zh_hk", while ja
            // or any unlisted language falls back to "en".
            return when (lang) {
                "de" -> "de"
                "es" -> "es"
                "fr" -> if (country.equals("FR", ignoreCase = true)) "fr_fr" else "fr"
                "it" -> "it"
                "nl" -> "nl"
                "pt" -> "pt"
                "zh" -> when {
                    country.equals("CN", ignoreCase = true) -> "zh_cn" // Mainland China
                    country.equals("TW", ignoreCase = true) -> "zh_hk" // Taiwan → Hong Kong
                    country.equals("HK", ignoreCase = true) -> "zh_hk" // Hong Kong
                    else -> "en"
                }
                else -> "en"
            }
        }
    }
}
