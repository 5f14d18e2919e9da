/*
 * Joins key=value pairs with ';' in a fixed order, read fresh on each call, e.g.
 * "sdk=<SDK_INT>;...;uptime=<ms since boot, sleep included>;ts=<epoch ms>".
 */
package sensor

import android.os.Build
import android.os.SystemClock
import java.util.Locale
import java.util.TimeZone

/** Builds the device data sent with sign-in requests for the bot check. */
object SensorDataCollector {
    fun getSensorData(): String =
        listOf(
            "os" to "Android ${Build.VERSION.RELEASE}",
            "sdk" to Build.VERSION.SDK_INT.toString(),
            "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "locale" to Locale.getDefault().toLanguageTag(),
            "tz" to TimeZone.getDefault().id,
            "uptime" to SystemClock.elapsedRealtime().toString(),
            "ts" to System.currentTimeMillis().toString(),
        ).joinToString(";") { (key, value) -> "$key=$value" }
}
