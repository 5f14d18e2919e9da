/*
 * Supplies Analytics with a provider that logs every call at info level under the tag "Analytics"
 * and sends it nowhere else. Each provider method formats its arguments into one log line.
 */
package tracking

import android.app.Activity
import android.content.Context
import android.util.Log
import analytics.Analytics
import analytics.AnalyticsProvider
import java.util.HashMap

/**
 * Gives Analytics its provider: one that writes each call it is sent to the Android log.
 */
object AnalyticsProviderFactory {
    /**
     * The analytics argument is unused and the result is never null; each call makes a new
     * provider.
     */
    fun create(analytics: Analytics): AnalyticsProvider? = LogAnalyticsProvider()

    private class LogAnalyticsProvider : AnalyticsProvider {
        private val tag = "Analytics"

        override fun start() {
            Log.i(tag, "start")
        }

        override fun stop() {
            Log.i(tag, "stop")
        }

        // The Android log needs no set-up.
        override fun isInitialized(context: Context): Boolean = true

        override fun setCompany(companyName: String) {
            Log.i(tag, "company $companyName")
        }

        override fun trackScreen(screenName: String, data: HashMap<String, Any>?) {
            Log.i(tag, "screen $screenName $data")
        }

        override fun trackLogout(companyName: String) {
            Log.i(tag, "logout $companyName")
        }

        override fun trackEvent(category: String, eventName: String, eventObject: String, data: HashMap<String, Any>?) {
            // A null map prints as "null"; for example, trackEvent("login", "tap", "button", null)
            // logs "event login/tap/button null".
            Log.i(tag, "event $category/$eventName/$eventObject $data")
        }

        override fun trackEventWithoutLabel(category: String, eventName: String, data: HashMap<String, Any>?) {
            Log.i(tag, "event $category/$eventName $data")
        }

        override fun trackActivity(activity: Activity) {
            // Logs only the activity's simple class name.
            Log.i(tag, "activity ${activity.javaClass.simpleName}")
        }
    }
}
