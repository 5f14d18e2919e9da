/*
 * Small string helpers: a JSON object check that logs rejected input, a split at the first pipe,
 * and first-letter capitalization.
 */
package app.util

import org.json.JSONObject
import java.util.Locale

class JsonUtils {
    companion object {
        fun isValidJson(jsonString: String?): Boolean =
            if (jsonString.isNullOrBlank()) {
                Logger.logMessage(
                    "JsonValidator",
                    jsonString ?: "Input jsonString is null or blank.",
                )
                false
            } else {
                try {
                    // Only a JSON object counts as valid; an array string such as "[1]" throws
                    // here and returns false.
                    JSONObject(jsonString)
                    true
                } catch (e: Exception) {
                    Logger.logMessage("JsonValidator", jsonString)
                    false
                }
            }

        fun splitOnPipe(text: String): Pair<String, String> {
            // With limit = 2 the text splits at the first pipe only, so "a|b|c" gives ("a", "b|c")
            // and "abc" gives ("abc", "").
            val parts =
                text.split(
                    "|",
                    ignoreCase = true,
                    limit = 2,
                )
            return if (text.isBlank()) {
                Pair("", "")
            } else if (parts.size == 1) {
                Pair(text, "")
            } else {
                Pair(parts[0], parts[1])
            }
        }

        fun capitalizeFirst(text: String): String =
            if (text.isBlank()) {
                ""
            } else {
                // For example, "hELLO" becomes "Hello", while whitespace-only input returns "".
                text.first().uppercaseChar() + text.substring(1).lowercase(Locale.getDefault())
            }
    }
}
