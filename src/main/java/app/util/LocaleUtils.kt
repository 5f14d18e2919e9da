/*
 * Chooses the app's locale code from the device's first preferred locale. An exact
 * language-country match in the supported list wins. Otherwise the language alone maps to a code,
 * with Chinese resolved by script and then by country, and anything unknown becomes "en".
 * toUnderscoreLocale turns a hyphenated code into the underscore form.
 */
package app.util

import androidx.core.os.LocaleListCompat
import java.util.Locale

class LocaleUtils {
    companion object {
        private val supportedLocales =
            arrayOf(
                "en",
                "en-US",
                "en-CA",
                "en-AU",
                "en-GB",
                "de",
                "es",
                "fr",
                "fr-CA",
                "it",
                "nl",
                "pt",
                "zh-CN",
                "zh-HK",
                "cs",
                "pl",
                "ja",
                "ko",
                "ms",
                "fi",
                "ru",
                "sv",
            )

        @JvmStatic
        fun getSupportedLocale(): String {
            val locales = LocaleListCompat.getDefault()
            // Assumes the default list has at least one entry; the !! throws if it is empty.
            val firstLocale = locales[0]!!
            // A locale without a country gives a tag such as "de-", which never matches, so it
            // drops to the language mapping.
            val country = "${firstLocale.language}-${firstLocale.country}"
            // For example, en-GB and fr-CA are returned as they are, fr-BE goes on to map to "fr",
            // and en-IN ends up as "en".
            if (supportedLocales.contains(country)) {
                return country
            }

            return mapLanguageToCode(firstLocale)
        }

        private fun mapLanguageToCode(firstLocale: Locale): String =
            when (firstLocale.language) {
                "zh" -> resolveChineseVariant(firstLocale)
                "es" -> "es"
                "fr" -> "fr"
                "it" -> "it"
                "nl" -> "nl"
                "pt" -> "pt"
                "cs" -> "cs"
                "pl" -> "pl"
                "ja" -> "ja"
                "ko" -> "ko"
                "ms" -> "ms"
                "de" -> "de"
                "fi" -> "fi"
                "ru" -> "ru"
                "sv" -> "sv"

                else -> "en"
            }

        /**
         * For example, zh-Hant-TW returns zh-HK from its script alone, while zh-SG has no script
         * and no listed country, so it returns "en".
         */
        private fun resolveChineseVariant(firstLocale: Locale): String {
            // Try script first because BCP-47 tags state script like "Hant" or "Hans".
            when (firstLocale.script.lowercase()) {
                "hans" -> return "zh-CN"
                "hant" -> return "zh-HK"
            }

            // Fall back to the country code.
            return when (firstLocale.country.lowercase()) {
                "cn" -> "zh-CN"
                "tw", "hk" -> "zh-HK"
                else -> "en"
            }
        }

        /**
         * For example, "zh-HK" becomes "zh_HK"; letter case is kept.
         */
        fun toUnderscoreLocale(locale: String): String = locale.replace("-", "_")
    }
}
