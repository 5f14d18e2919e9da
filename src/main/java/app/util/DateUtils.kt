/*
 * Parses a server expiry timestamp in UTC into epoch milliseconds. It tries a pattern with
 * milliseconds first, then one without, and returns the current time when neither pattern matches.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@Suppress("ktlint")
class DateUtils {
    companion object {
        fun parseExpiryDate(formattedDate: String): Long {
            var parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            parser.timeZone = TimeZone.getTimeZone("UTC")
            var parsedDate = try {
                parser.parse(formattedDate)
            } catch (e: Exception) {
                null
            }

            // This block is reached only when the first pattern fails; a second failure is logged
            // and leaves parsedDate null.
            if (parsedDate == null) {
                try {
                    parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                    parser.timeZone = TimeZone.getTimeZone("UTC")
                    parsedDate = parser.parse(formattedDate)
                } catch (e: Exception) {
                    Logger.logMessage("Date Exception", "Could not parse refresh token expiry date from the server. ExpiryDate=$formattedDate")
                }
            }

            // An unparseable date therefore counts as expiring now.
            return parsedDate?.time ?: Date().time
        }
    }
}
