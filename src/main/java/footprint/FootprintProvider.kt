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

    @Synchronized
    fun getFootprint(): String {
        val data = collector ?: CollectDeviceData.BasicDeviceBuilder().build(applicationContext(), false).also { collector = it }
        return data.collectInfo(false, null)
    }

    /** The running app's Application, as the platform's ActivityThread knows it. */
    private fun applicationContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
}
