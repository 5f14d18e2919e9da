/*
 * Process-wide singleton that caches one CollectDeviceData per Application and returns that
 * collector's collectInfo output. A lock keeps concurrent callers from building two collectors.
 */
package footprint

import android.app.Application
import android.content.Context
import com.rsa.mobilesdk.sdk.CollectDeviceData

/**
 * The device data sent with the sign-in requests (RsaFootprint header): what
 * CollectDeviceData collects, as JSON. Collection starts on first use; the checks that run in
 * the background (emulator, advertising id) show up in later footprints.
 */
object FootprintProvider {

    private var collector: CollectDeviceData? = null
    private var collectorContext: Context? = null

    /** One collector per running Application. */
    @Synchronized
    fun getFootprint(): String {
        val context = applicationContext()
        // The check compares identity, so a different Application instance rebuilds the collector.
        // Otherwise one collector serves every call.
        if (collector == null || collectorContext !== context) {
            collector = CollectDeviceData.BasicDeviceBuilder().build(context, false)
            collectorContext = context
        }
        return collector!!.collectInfo(false, null)
    }

    /** The running app's Application, as the platform's ActivityThread knows it. */
    private fun applicationContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
}
