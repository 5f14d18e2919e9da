package com.alvavan.android.ptp.login

import android.os.Looper
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.alvavan.android.ptp.branding.BrandColor
import com.alvavan.android.ptp.branding.BrandUrl
import com.alvavan.android.ptp.branding.PolicyLink
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import signin.server.SignInApiServer
import java.time.Duration

/** Test wiring: brand configuration, the sign-in API stand-in behind the server override, waiting. */
object LoginTestSupport {
    val context: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** Loads a brand configuration whose hosts are [pingFederateHost] and the placeholders below. */
    fun loadBrand(pingFederateHost: String = "https://sso.invalid") {
        val urls = JSONObject()
        for (url in BrandUrl.values()) urls.put(url.name, JSONObject().put("url", "https://${url.name.lowercase()}.invalid/${url.name}?a=1"))
        urls.put("pingFederateHost", JSONObject().put("url", pingFederateHost))
        val colors = JSONObject()
        for (color in BrandColor.values()) colors.put(color.name, "#336699")
        val policies = JSONObject()
        for (link in PolicyLink.values()) policies.put(link.name, JSONObject().put("url", "https://legal.invalid/${link.name}"))
        val config = JSONObject().put("brandURLs", urls).put("brandColors", colors).put("MorganStanleyURLs", policies)
        BrandUrl.init(config)
        BrandColor.loadFromConfig(config)
        PolicyLink.init(config)
        mainThreadRetrofitCallbacks()
    }

    fun pointAt(server: SignInApiServer) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("PREF_API_SERVER_OVERRIDE", server.baseUrl()).commit()
    }

    /**
     * On a device Retrofit hands callbacks to the main thread; on the JVM it detects no Android
     * and calls back on OkHttp's threads. Point it at its Android platform as the device would.
     */
    private fun mainThreadRetrofitCallbacks() {
        val platform = Class.forName("retrofit2.Platform")
        val field = platform.getDeclaredField("PLATFORM")
        field.isAccessible = true
        if (field.get(null).javaClass.simpleName == "Android") return
        val android = Class.forName("retrofit2.Platform\$Android").getDeclaredConstructor()
        android.isAccessible = true
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
        unsafeField.isAccessible = true
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), android.newInstance())
    }

    /** Runs the main looper until [done] holds, for up to ten seconds. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }
}
