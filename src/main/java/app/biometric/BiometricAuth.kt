/*
 * Gets a device refresh token from the server for the saved username, hands it to BiometricManager
 * enrollment and reports an AuthOutcome through a callback; it can also delete the device's tokens
 * on the server. authenticate and verifyFingerprint are static wrappers over
 * authenticateWithDevice and verifyFingerprintEnabled. Each network call goes through a Retrofit
 * AuthApi, with a request map from one of the two param builders, and is queued only inside an
 * AccessTokenManager.requireValidToken lambda. verifyFingerprintEnabled compares the stored
 * employee id with TokenStore.employeeId to decide whether to continue, clear stored data, or
 * authenticate again with enrollment.
 */
package app.biometric

import androidx.fragment.app.FragmentActivity
import app.auth.AccessTokenManager
import app.auth.AuthApi
import app.config.BrandUtil
import prefs.PreferenceStore
import app.ui.ids.HttpClientFactory
import app.util.DeviceInfo
import app.util.Logger
import auth.TokenStore
import com.alvavan.android.ptp.fingerprint.AuthOutcome
import com.alvavan.android.ptp.reactnative.SwReactNativeActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fingerprint login handler.
 * Decides when to prompt and drives the login network calls.
 */
class BiometricAuth {

    companion object {

        /**
         * Sent as biometricIdType by both param builders.
         */
        private const val BIOMETRIC_ID_TYPE = "AndroidFingerprintId"

        // Public entry points

        @JvmStatic
        fun authenticate(
            currentActivity: FragmentActivity,
            enrollOnSuccess: Boolean,
            sendEmail: Boolean,
            callback: (AuthOutcome) -> Unit
        ) {
            // authenticateWithDevice's default of false for sendEmail is bypassed here, so the
            // caller's value always reaches buildRequestParamsWithEmail.
            authenticateWithDevice(currentActivity, enrollOnSuccess, sendEmail, callback)
        }

        @JvmStatic
        fun verifyFingerprint(currentActivity: FragmentActivity, callback: () -> Unit) {
            verifyFingerprintEnabled(currentActivity, callback)
        }

        // Core implementations

        /**
         * Passes the token of a successful refresh-token response on to enrollment;
         * otherwise reports [AuthOutcome.FAILED].
         */
        private fun loginWithResponse(
            currentActivity: FragmentActivity,
            response: Response<BiometricRefreshToken>,
            enrollOnSuccess: Boolean,
            callback: (AuthOutcome) -> Unit
        ) {
            // This is null when body() is null, so a successful HTTP status with an empty body
            // still ends in FAILED.
            val refreshToken = response.body()?.toRefreshToken()
            if (response.isSuccessful && refreshToken != null) {
                // From here enrollment owns the callback, so this method reports nothing itself
                // when it succeeds.
                BiometricManager.operations.enroll(currentActivity, refreshToken, enrollOnSuccess, callback)
            } else {
                callback(AuthOutcome.FAILED)
            }
        }

        fun buildRequestParams(username: String, deviceId: String): HashMap<String, Any> {
            val params = hashMapOf<String, Any>(
                "deviceId" to deviceId,
                "deviceModel" to DeviceInfo.getDeviceName(),
                "clientSoftwareVersion" to DeviceInfo.getUserAgent(),
                "clientOS" to DeviceInfo.getOsVersion(),
                "clientPlatform" to "Android",
                "username" to username,
                "biometricIdType" to BIOMETRIC_ID_TYPE
            )
            // Only the alternate brand sends sendEmail, and it is always true here; for other
            // brands the key is absent from the map.
            if (BrandUtil.isAlternateBrand()) {
                params["sendEmail"] = true
            }
            return params
        }

        fun buildRequestParamsWithEmail(
            deviceId: String,
            sendEmail: Boolean,
            username: String
        ): HashMap<String, Any> {
            val params = hashMapOf<String, Any>(
                "deviceId" to deviceId,
                "deviceModel" to DeviceInfo.getDeviceName(),
                "clientSoftwareVersion" to DeviceInfo.getUserAgent(),
                "clientOS" to DeviceInfo.getOsVersion(),
                "clientPlatform" to "Android",
                "username" to username,
                "biometricIdType" to BIOMETRIC_ID_TYPE
            )
            if (BrandUtil.isAlternateBrand()) {
                // Unlike buildRequestParams, this sends the caller's flag, so the alternate brand
                // can send false explicitly; other brands omit the key.
                params["sendEmail"] = sendEmail
            }
            return params
        }

        fun authenticateWithDevice(
            currentActivity: FragmentActivity,
            enrollOnSuccess: Boolean,
            sendEmail: Boolean = false,
            callback: (AuthOutcome) -> Unit
        ) {
            val context = currentActivity.applicationContext
            val deviceId = DeviceInfo.buildClientId(context)
            // This is checked before any preference or network work, so a missing id fails at once
            // and no request is made.
            if (deviceId.isNullOrEmpty()) {
                Logger.logMessage(
                    "RefreshTokenForBiometricAuthenticationError",
                    "Device Id not found"
                )
                callback(AuthOutcome.FAILED)
                return
            }

            val prefStore = PreferenceStore(context)
            // With no saved username there is nothing to request a token for: FAILED.
            val username = prefStore.getString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME") ?: run {
                callback(AuthOutcome.FAILED)
                return
            }

            val requestParams = buildRequestParamsWithEmail(deviceId, sendEmail, username)
            val retrofit = HttpClientFactory.buildRetrofitWithAdapter(context)
            val authApi = retrofit.create(AuthApi::class.java)
            // The refresh call is queued only from inside this lambda, after the request map above
            // has been built.
            AccessTokenManager.requireValidToken(currentActivity) {
                authApi.refreshTokens(requestParams).enqueue(object : Callback<BiometricRefreshToken> {
                    override fun onResponse(
                        call: Call<BiometricRefreshToken>,
                        response: Response<BiometricRefreshToken>
                    ) {
                        // A response that arrives after the activity has finished or lost window
                        // focus is reported as CANCELLED, even if the server succeeded, and no
                        // enrollment is attempted.
                        if (currentActivity.isFinishing || !currentActivity.hasWindowFocus()) {
                            callback(AuthOutcome.CANCELLED)
                            return
                        }
                        loginWithResponse(currentActivity, response, enrollOnSuccess, callback)
                    }

                    override fun onFailure(call: Call<BiometricRefreshToken>, t: Throwable) {
                        // Retrofit calls onFailure only for transport errors. HTTP error statuses
                        // reach onResponse instead and end as FAILED in loginWithResponse.
                        callback(AuthOutcome.FAILED)
                    }
                })
            }
        }

        // Fingerprint gate

        fun verifyFingerprintEnabled(currentActivity: FragmentActivity, callback: () -> Unit) {
            val prefStore = PreferenceStore(currentActivity)
            val biometricOps = BiometricManager.operations

            // With no stored credentials there is nothing to re-check, so the caller continues at
            // once.
            if (!biometricOps.hasCredentials(prefStore)) {
                callback()
                return
            }

            val expired = biometricOps.isRefreshTokenExpired(prefStore)
            // A token that has not expired is kept as it is.
            if (!expired) {
                callback()
                return
            }

            val storedEmployeeId = biometricOps.getEmployeeId(prefStore)
            val sessionEmployeeId = TokenStore.employeeId

            // If either id is unknown the two cannot be compared, so the stored data is left
            // untouched.
            if (storedEmployeeId.isNullOrEmpty() || sessionEmployeeId.isNullOrEmpty()) {
                callback()
                return
            }

            // A stored value that no longer matches the session's: drop the stored data.
            if (storedEmployeeId != sessionEmployeeId) {
                biometricOps.clearStoredData(currentActivity.applicationContext)
                callback()
                return
            }

            // Clear the stored data before authenticating again.
            biometricOps.clearStoredData(currentActivity.applicationContext)

            // enrollOnSuccess is true, so a fresh token is enrolled. For example, with both ids
            // "A" and an expired token: data is cleared, authentication runs, and any outcome
            // other than SUCCESS (CANCELLED included) clears it again. The callback runs for every
            // outcome.
            authenticateWithDevice(currentActivity, true) { outcome ->
                if (outcome != AuthOutcome.SUCCESS) {
                    biometricOps.clearStoredData(currentActivity.applicationContext)
                }
                callback()
            }
        }

        // Unregister device

        fun unregisterFingerprint(currentActivity: FragmentActivity) {
            val context = currentActivity.applicationContext
            // Unlike authenticateWithDevice, a null id or username returns silently and nothing is
            // reported. An empty id is not rejected here.
            val deviceId = DeviceInfo.buildClientId(context) ?: return
            val prefStore = PreferenceStore(context)
            val username =
                prefStore.getString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME") ?: return

            val retrofit = HttpClientFactory.buildRetrofitWithAdapter(context)
            val authApi = retrofit.create(AuthApi::class.java)

            // The brand picks the endpoint: deleteRefreshTokenForDevice for the alternate brand,
            // deleteRefreshTokens otherwise. Both send the buildRequestParams map, which carries
            // sendEmail=true only for the alternate brand.
            if (BrandUtil.isAlternateBrand()) {
                // The cast requires a SwReactNativeActivity; any other FragmentActivity throws
                // ClassCastException before a request is made.
                AccessTokenManager.requireValidToken(currentActivity as SwReactNativeActivity) {
                    authApi.deleteRefreshTokenForDevice(deviceId, buildRequestParams(username, deviceId))
                        .enqueue(object : Callback<Void> {
                            // Neither the response nor a failure is acted on, so the caller gets
                            // no result from the delete.
                            override fun onResponse(call: Call<Void>, response: Response<Void>) { }
                            override fun onFailure(call: Call<Void>, t: Throwable) { }
                        })
                }
            } else {
                AccessTokenManager.requireValidToken(currentActivity as SwReactNativeActivity) {
                    authApi.deleteRefreshTokens(deviceId, buildRequestParams(username, deviceId))
                        .enqueue(object : Callback<Void> {
                            override fun onResponse(call: Call<Void>, response: Response<Void>) { }
                            override fun onFailure(call: Call<Void>, t: Throwable) { }
                        })
                }
            }
        }
    }
}
