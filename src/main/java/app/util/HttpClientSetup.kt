package app.util

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/** Connection settings shared by every API client. */
object HttpClientSetup {
    /** Modern TLS for https hosts; plain http stays allowed for local and development servers. */
    @JvmStatic
    fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
}
