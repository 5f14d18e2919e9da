/*
 * Identity provider lookups return the raw ResponseBody, so parsing is left to callers.
 */
package app.auth

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/** Retrofit service for discovering identity providers and OpenID configuration. */
interface IdentityProviderApi {
    /**
     * The leading slash makes Retrofit resolve these paths from the host root, dropping any path
     * in the base URL.
     */
    @GET("/rest/participant/v2/identity-providers/{companyDomain}")
    fun getIdentityProvider(
        @Path("companyDomain") companyDomain: String,
    ): Call<ResponseBody>

    @GET("/.well-known/openid-configuration")
    fun getOpenIdConfiguration(): Call<ResponseBody>
}
