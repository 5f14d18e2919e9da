/*
 * Contract that Analytics forwards to: start and stop, an initialization check that needs a
 * Context, company tagging, and tracking of screens, events, logout and activities.
 */
package analytics

import android.app.Activity
import android.content.Context

import java.util.HashMap

interface AnalyticsProvider {
    fun start()
    fun stop()
    fun isInitialized(context: Context): Boolean
    fun setCompany(companyName: String)
    fun trackScreen(screenName: String, data: HashMap<String, Any>?)
    fun trackLogout(companyName: String)
    fun trackEvent(category: String, eventName: String, eventObject: String, data: HashMap<String, Any>?)
    fun trackEventWithoutLabel(category: String, eventName: String, data: HashMap<String, Any>?)
    fun trackActivity(activity: Activity)
}
