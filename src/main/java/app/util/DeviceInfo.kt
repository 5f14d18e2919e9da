/*
 * Holds device and app build details in a singleton and formats them into a device name, an OS
 * version string, a user agent and a client id. The Build fields are read once, when the object
 * initializes. buildClientId joins a caller-supplied id or the Android id with the stored package
 * name.
 */
package app.util

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceInfo {
    // registered clientId = this application's packageName
    private var packageName: String = "com.alvavan.globalstockandrewards"

    // android.os.build information
    private var manufacturer: String? = Build.MANUFACTURER
    private var model: String? = Build.MODEL
    private var brand: String? = Build.BRAND

    private var appVersion: String = "1.27.0"
    private var appVersionCode: Int = 250721808
    private var osVersion: String? = Build.VERSION.RELEASE
    private var sdkVersion: Int = Build.VERSION.SDK_INT
    private var buildType: String = "release"

    fun getDeviceName(): String {
        val manufacturer = manufacturer ?: ""
        val model = model ?: ""
        val brand = brand ?: ""

        // Avoids repeating the manufacturer when the model already contains it. For example,
        // manufacturer "Google", model "Pixel 7" and brand "google" give "Google Pixel 7
        // (google)". The check is case-sensitive, and a null manufacturer becomes "", which every
        // model contains.
        val manufacturerModel = if (model.contains(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }

        return "$manufacturerModel ($brand)"
    }

    fun getOsVersion(): String = "$osVersion (SDK $sdkVersion)"

    fun getAppVersion(): String = appVersion

    fun getUserAgent(): String {
        // Only a build type other than release adds a suffix, such as "-debug", after the platform
        // name.
        val buildVariant = if (buildType == "release") "" else "-$buildType"

        return "SwPtpMobile-android$buildVariant $appVersion ($appVersionCode)"
    }

    fun buildClientId(context: Context?, providedId: String? = null): String? {
        val deviceId = resolveDeviceId(context, providedId)

        // A blank id, or a null context with no provided id, yields null instead of an id with an
        // empty prefix.
        if (deviceId.isNullOrBlank()) {
            return null
        }

        return "${deviceId}_$packageName"
    }

    private fun resolveDeviceId(context: Context?, providedId: String?): String? {
        // A non-null providedId wins even when it is blank, so a blank one never falls through to
        // ANDROID_ID.
        providedId?.let {
            return it
        }

        return context?.let {
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }
}
