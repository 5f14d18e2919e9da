/*
 * Fetches the minimum supported version asynchronously through Retrofit and calls back only when a
 * successful response parses; network failures and bad JSON are only logged. check builds the API
 * from HttpClientFactory and passes APP_OS as the path segment, and compareVersions decides the
 * status.
 */
package appversion

import android.content.Context
import app.ui.ids.HttpClientFactory
import app.util.DeviceInfo
import app.util.Logger
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Asks the API host for the oldest app version it still supports on this platform and compares
 * the installed version with it. Nothing is reported when the host can't be asked.
 */
class AppVersionChecker {
    interface AppVersionApi {
        @GET("rest/participant/v2/app-versions/{appOs}")
        fun getSupportedVersion(@Path("appOs") appOs: String): Call<ResponseBody>
    }

    /**
     * callback runs at most once, and its status is never null when it is called from here.
     */
    fun check(context: Context, callback: (appOs: String, cdnPath: String, status: AppVersionStatus?) -> Unit) {
        HttpClientFactory.buildRetrofit(context).create(AppVersionApi::class.java)
            .getSupportedVersion(APP_OS)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    val body = response.body()?.string()
                    // Retrofit gives no body for unsuccessful responses, so either case ends here
                    // without a callback.
                    if (!response.isSuccessful || body == null) return
                    try {
                        val json = JSONObject(body)
                        // getString throws when the key is missing, which the catch below logs.
                        val minimum = json.getString("minimumSupportedVersion")
                        val status = if (compareVersions(DeviceInfo.getAppVersion(), minimum) < 0) AppVersionStatus.APP_TOO_OLD else AppVersionStatus.SUPPORTED
                        callback(APP_OS, json.optString("cdnPath"), status)
                    } catch (e: Exception) {
                        Logger.logException("App version check failed", e)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Logger.logException("App version check failed", t)
                }
            })
    }

    companion object {
        const val APP_OS = "android"

        /** Compares dotted versions part by part as numbers: "1.9.0" < "1.27.0". */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
