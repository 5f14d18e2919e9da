/*
 * Declares Retrofit calls for the participant auth endpoints. Each method returns an unsent Call
 * that the caller must enqueue or execute, as AccessTokenManager enqueues requestTokens to refresh
 * an expired token.
 */
package app.auth

import app.biometric.BiometricRefreshToken
import app.login.Result
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.HashMap

interface AuthApi {
    @POST("rest/participant/v4/auth/tokens")
    fun requestTokens(@Body params: HashMap<String, Any>): Call<Result>

    /**
     * This call uses the same path as requestTokens, but takes only string values and returns the
     * unparsed ResponseBody.
     */
    @POST("rest/participant/v4/auth/tokens")
    fun requestTokensRaw(@Body params: HashMap<String, String>): Call<ResponseBody>

    @POST("rest/participant/v2/auth/refresh-tokens")
    fun refreshTokens(@Body params: HashMap<String, Any>): Call<BiometricRefreshToken>

    @POST("rest/participant/v2/auth/delete-refresh-token/{deviceId}")
    fun deleteRefreshTokenForDevice(
        @Path("deviceId") deviceId: String,
        @Body params: HashMap<String, Any>,
    ): Call<Void>

    @HTTP(method = "DELETE", path = "rest/participant/v2/auth/refresh-tokens/{deviceId}", hasBody = true)
    fun deleteRefreshTokens(
        @Path("deviceId") deviceId: String,
        @Body params: HashMap<String, Any>,
    ): Call<Void>
}
