/*
 * Forwards analytics calls to one AnalyticsProvider, which the factory creates when this object is
 * first used. Each public method first runs ensureInitialized with a context and then passes its
 * arguments to the provider. If the provider is null, nothing is forwarded. Methods that take a
 * nullable Context return early when it is null.
 */
package analytics

import android.app.Activity
import android.content.Context

import app.util.Logger

import tracking.AnalyticsProviderFactory

import java.util.HashMap

object Analytics {
    /**
     * Built with this object as its argument. A null result turns every method below into a no-op.
     */
    private var provider: AnalyticsProvider? = AnalyticsProviderFactory.create(this)

    private fun ensureInitialized(context: Context) {
        // The comparison to false means a null provider gives null here and logs nothing. A failed
        // check only logs, so the provider call that follows still runs.
        if (provider?.isInitialized(context) == false) {
            Logger.logMessage("Analytics Exception", "Failed to initializeWithProvider analytics")
        }
    }

    fun stop(context: Context) {
        ensureInitialized(context)
        // start must be called before tracking resumes.
        provider?.stop()
    }

    fun start(context: Context) {
        ensureInitialized(context)
        provider?.start()
    }

    fun setCompany(context: Context, companyName: String) {
        ensureInitialized(context)
        provider?.setCompany(companyName)
    }

    fun logout(context: Context, companyName: String) {
        ensureInitialized(context)
        provider?.trackLogout(companyName)
    }

    fun trackEvent(context: Context?, category: String, eventName: String, label: String, data: HashMap<String, Any>?) {
        if (context == null) return
        ensureInitialized(context)
        provider?.trackEvent(category, eventName, label, data)
    }

    fun trackEventWithoutLabel(context: Context?, category: String, eventName: String, data: HashMap<String, Any>? = null) {
        if (context == null) return
        ensureInitialized(context)
        provider?.trackEventWithoutLabel(category, eventName, data)
    }

    fun trackActivity(activity: Activity) {
        ensureInitialized(activity)
        provider?.trackActivity(activity)
    }

    fun trackScreen(context: Context?, screenName: String, data: HashMap<String, Any>?) {
        if (context == null) return
        ensureInitialized(context)
        provider?.trackScreen(screenName, data)
    }
}
