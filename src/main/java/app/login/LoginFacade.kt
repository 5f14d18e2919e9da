/*
 * Sends login requests to the token endpoint from three entry points (an SSO id token, a stored
 * refresh token, or account and password) and reports each reply through one callback. Each submit
 * method builds a parameter map and enqueues AuthApi.requestTokens on a client from
 * HttpClientFactory. Transport failures go to handleLoginFailure, and HTTP replies go to
 * handleLoginResponse with a new DefaultLoginSessionStore. Error replies become a
 * LoginErrorWrapper. On success the session and login result are saved and the callback gets null,
 * so a null argument means success.
 */
package app.login

import android.content.Context
import app.auth.AuthApi
import app.auth.ErrorChecker
import app.auth.LoginMethod
import app.biometric.BiometricManager
import app.config.BrandUtil
import app.credential.CredentialManager
import prefs.PreferenceStore
import app.ui.ids.HttpClientFactory
import app.util.DeviceInfo
import app.util.JsonUtils
import app.util.Logger
import com.alvavan.android.ptp.login.LoginError
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.security.cert.CertPathValidatorException
import java.util.Calendar
import javax.net.ssl.SSLException

class LoginFacade {

    companion object {

        /**
         * Returns both credential keys when a credential with a security code exists for this
         * account, otherwise fewer. Callers test size == 2 to tell the two apart.
         */
        private fun loadDeviceCredential(accountNumberOrUsername: String): HashMap<String, Any> {
            val credential = CredentialManager.getCredential(accountNumberOrUsername)
            val params = HashMap<String, Any>()
            if(credential != null) {
                params["deviceCredentialId"] = credential.credentialId
                // With no stored credential the map is empty. With a credential but no security
                // code it holds only the id, size 1, which callers treat the same as having no
                // credential.
                CredentialManager.getSecurityCode(credential)?.let { params["deviceSecurityCode"] = it }
            }
            return params
        }

        @JvmStatic
        fun submitSsoLogin(appContext: Context,
                           idToken: String,
                           locale: String,
                           callback: (LoginErrorWrapper?) -> Unit) {
            // Only the id token and client description are sent, with no device credential.
            // Exceptions thrown while building the request are not caught here, so they reach the
            // caller rather than the callback.
            val params = hashMapOf<String, Any>(
                    "authType" to LoginMethod.SSO.tokenGrantType,
                    "idToken" to idToken,
                    "locale" to locale,
                    "clientSoftwareVersion" to DeviceInfo.getUserAgent(),
                    "clientPlatform" to "Android",
                    "clientOS" to DeviceInfo.getOsVersion(),
                    "clientDeviceType" to DeviceInfo.getDeviceName()
            )
            val service = HttpClientFactory.buildSensorRetrofit(appContext).create(AuthApi::class.java)

            val call = service.requestTokens(params)
            call.enqueue(object : Callback<Result> {
                override fun onResponse(call: Call<Result>, response: Response<Result>) {
                    val store: LoginSessionStore = DefaultLoginSessionStore()
                    handleLoginResponse(appContext, store, LoginMethod.SSO, locale, response, callback)
                }

                override fun onFailure(call: Call<Result>, t: Throwable) {
                    handleLoginFailure(t, callback)
                }
            })
        }

        /**
         * Exchanges the saved refresh token for a new access token, using the saved employee and
         * device identity. Unlike the other submit methods, failures while preparing the request
         * reach the callback as GENERIC_LOGIN_ERROR instead of being thrown.
         */
        @JvmStatic
        fun submitRefreshLogin(appContext: Context,
                               refreshToken: String,
                               locale: String,
                               callback: (LoginErrorWrapper?) -> Unit) {
            // Building the parameters sits inside this try too. A non-numeric employeeId, which
            // toLong rejects in buildRefreshParams, therefore ends in the catch below.
            try {
                val manager = PreferenceStore(appContext)

                val employeeId = BiometricManager.getEmployeeId(manager)
                val deviceId = DeviceInfo.buildClientId(appContext)

                if (deviceId.isNullOrEmpty() || employeeId.isEmpty()) {
                    // Both identifiers are required. When both are missing, the log names
                    // employeeId because it is tested first.
                    val cause = if(employeeId.isEmpty()) "employeeId not found" else "deviceId not found"
                    Logger.logMessage("Could not exchange refreshToken for access token", cause)
                    callback.invoke(LoginErrorWrapper(LoginError.GENERIC_LOGIN_ERROR))
                    return
                }

                // The first part is sent as refreshToken. The second is sent as biometricIdToken,
                // or as an empty string when null.
                val decodedRefreshKey = JsonUtils.splitOnPipe(refreshToken)
                val decodedRefreshToken = decodedRefreshKey.first
                val idToken = decodedRefreshKey.second
                // With no saved account this is an empty string, which is still sent as
                // accountNumber and used for the credential lookup.
                val accountNumberOrUsername: String = manager.getString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME") ?: ""
                val credentialParams = loadDeviceCredential(accountNumberOrUsername)
                // Credential values are used only when the map holds both keys. Otherwise both
                // stay null and are sent as empty strings.
                val deviceCredentialId = if (credentialParams.size == 2) credentialParams["deviceCredentialId"].toString() else null
                val deviceSecurityCode = if (credentialParams.size == 2) credentialParams["deviceSecurityCode"].toString() else null
                val params = buildRefreshParams(employeeId, decodedRefreshToken, deviceId, locale, idToken, accountNumberOrUsername, deviceCredentialId, deviceSecurityCode)

                val service = HttpClientFactory.buildSensorRetrofit(appContext).create(AuthApi::class.java)

                val call = service.requestTokens(params)
                call.enqueue(object : Callback<Result> {
                    override fun onResponse(call: Call<Result>, response: Response<Result>) {
                        val store: LoginSessionStore = DefaultLoginSessionStore()
                        handleLoginResponse(appContext, store, LoginMethod.REFRESH_TOKEN, locale, response, callback)
                    }

                    override fun onFailure(call: Call<Result>, t: Throwable) {
                        handleLoginFailure(t, callback)
                    }
                })
            } catch (exception: Exception) {
                Logger.logException("Could not exchange refreshToken for access token", exception)
                callback.invoke(LoginErrorWrapper(LoginError.GENERIC_LOGIN_ERROR))
            }
        }

        /**
         * Handles Retrofit's onFailure path. TLS and certificate path failures map to SSL_ERROR
         * without being logged; any other throwable is logged and reported as GENERIC_LOGIN_ERROR.
         */
        fun handleLoginFailure(t: Throwable,
                               callback: (LoginErrorWrapper?) -> Unit) {
            when (t) {
                is SSLException, is CertPathValidatorException -> {
                    callback.invoke(LoginErrorWrapper(LoginError.SSL_ERROR))
                }
                else -> {
                    Logger.logException("Unexpected loginError occurred", t)
                    callback.invoke(LoginErrorWrapper(LoginError.GENERIC_LOGIN_ERROR))
                }
            }
        }

        /**
         * Turns one token reply into a callback result. Non-2xx replies are tested in a fixed
         * order, each returning early: OFAC by status code, missing body, server-written title and
         * message, requirement lists, fingerprint remap, then the parsed code itself. A 2xx reply
         * is validated, stored through sessionStore, and answered with null. Any exception, such
         * as a body that is not a JSON object or a code that names no LoginError, ends in the
         * catch as GENERIC_LOGIN_ERROR.
         */
        fun handleLoginResponse(appContext: Context,
                                sessionStore: LoginSessionStore,
                                loginType: LoginMethod,
                                requestedLocale: String,
                                response: Response<Result>,
                                callback: (LoginErrorWrapper?) -> Unit) {
            try {
                if (!response.isSuccessful) {
                    val responseCode = response.code()
                    // The category comes from the status code alone, so OFAC is detected without
                    // reading the error body.
                    val errorCategory = ErrorChecker.categorize(responseCode)
                    val isOfac = ErrorChecker.isOfacError(errorCategory)
                    if (isOfac) {
                        callback.invoke(LoginErrorWrapper(LoginError.OFAC_LOGIN_ERROR))
                        return
                    }

                    // string() consumes the body stream, so it is read once here and parsed from
                    // the saved text.
                    val error = response.errorBody()?.string()
                    if(error == null) {
                        Logger.logMessage("LoginError", "No error body included in response")
                        callback.invoke(LoginErrorWrapper(LoginError.GENERIC_LOGIN_ERROR))
                        return
                    }

                    // Gson fills an untyped map with ArrayList for JSON arrays and Double for
                    // numbers.
                    val errorBody = Gson().fromJson(error, HashMap::class.java) as HashMap<String, Any>
                    val errorTitle = errorBody["title"] as String?
                    val errorMessage = errorBody["message"] as String?
                    if (!errorTitle.isNullOrEmpty() && !errorMessage.isNullOrEmpty()) {
                        // Title and message must both be non-empty. If either is missing, the code
                        // field decides the error instead.
                        callback.invoke(LoginErrorWrapper(LoginError.API_DRIVEN_ERROR, errorTitle, errorMessage))
                        return
                    }

                    // A missing or non-string code fails this cast, and valueOf throws for an
                    // unknown name; both cases land in the catch.
                    val loginErrorString = errorBody["code"] as String
                    val loginError = LoginError.valueOf(loginErrorString)

                    // The requirement list only refines this error. If the list is absent or
                    // matches none of the names below, HAS_REQUIRED_LOGIN_REQUIREMENTS passes
                    // through unchanged.
                    if (loginError === LoginError.HAS_REQUIRED_LOGIN_REQUIREMENTS) {
                        val errors = errorBody["loginRequirements"] as? ArrayList<String>
                        if (errors != null) {
                            // For example, ["W8BEN"] yields MISSING_W8_OR_W9 for every brand,
                            // while ["DEFAULT_US_CERTIFICATION"] does so only when
                            // isPartnerBrand() is false.
                            val reqs = arrayListOf("W9_US_PERSON", "W8BEN", "W9", "FATCA_STATUS")
                            if(!BrandUtil.isPartnerBrand()) {
                                reqs.add("DEFAULT_US_CERTIFICATION")
                            }

                            val missingW8OrW9 = errors.any {
                                reqs.contains(it)
                            }
                            if(missingW8OrW9) {
                                callback.invoke(LoginErrorWrapper(LoginError.MISSING_W8_OR_W9))
                                return
                            }

                            // This check runs after the W8/W9 test, so a list holding names from
                            // both groups reports MISSING_W8_OR_W9.
                            val contactInfoTooOld = errors.contains("MS_CONTACT_INFO_TOO_OLD")
                            if(contactInfoTooOld) {
                                callback.invoke(LoginErrorWrapper(LoginError.CONTACT_INFO_TOO_OLD))
                                return
                            }
                        }
                    }

                    // Only FINGERPRINT logins get this remap. The same code from a password login
                    // is passed on as INVALID_CREDENTIALS.
                    if(loginType === LoginMethod.FINGERPRINT && loginError == LoginError.INVALID_CREDENTIALS) {
                        callback.invoke(LoginErrorWrapper(LoginError.FINGERPRINT_AUTH_CREDENTIALS_INVALID))
                        return
                    }

                    // Every code other than the two TOTP cases is passed through as is. Those two
                    // go on to carry rsaTransactionId, which submitPasswordLogin takes back
                    // through its own rsaTransactionId parameter.
                    if (loginError != LoginError.TOTP_REQUIRED && loginError != LoginError.INVALID_TOTP) {
                        callback.invoke(LoginErrorWrapper(loginError))
                        return
                    }

                    val rsaTransactionId: String? = errorBody["rsaTransactionId"] as String?
                    callback.invoke(LoginErrorWrapper(loginError, rsaTransactionId = rsaTransactionId))

                } else {
                    val responseResult = response.body()
                    if(responseResult == null) {
                        Logger.logMessage("LoginError", "No body included in response")
                        callback.invoke(LoginErrorWrapper(LoginError.GENERIC_LOGIN_ERROR))
                        return
                    }

                    // A null account list behaves as empty, which leaves companyName empty.
                    val accounts = responseResult.accounts ?: emptyList()

                    // Company name comes from the first account whose employeeId matches the
                    // reply's employeeId, or is empty when none match.
                    val account = accounts.firstOrNull {
                        it.employeeId == responseResult.employeeId
                    }

                    val companyName = account?.companyName ?: ""
                    val employeeId = responseResult.employeeId
                    val accessToken = responseResult.accessToken
                    val expiresIn = responseResult.expiresIn

                    // Blank strings count as missing, and nothing is stored when any of these
                    // three fields is absent.
                    if(employeeId == null || employeeId.isBlank()
                            || accessToken == null || accessToken.isBlank()
                            || expiresIn == null) {
                        // Names only the first missing field in this order, so a reply lacking
                        // both employeeId and accessToken logs employeeId.
                        val missingField = when {
                            (employeeId == null || employeeId.isBlank()) -> "employeeId"
                            (accessToken == null || accessToken.isBlank()) -> "accessToken"
                            else -> "expiresIn"
                        }

                        Logger.logMessage("LoginError", "$missingField missing from response")
                        callback.invoke(LoginErrorWrapper(LoginError.GENERIC_LOGIN_ERROR))
                        return
                    }

                    // Optional fields are stored as empty strings when absent.
                    val uuid = responseResult.uuid ?: ""
                    val sessionId = responseResult.msSessionId ?: ""

                    // Expire a minute early, but never sooner than a minute from now
                    val adjustedExpiredInValue = Math.max(expiresIn.toInt() - 60, 60)

                    // With expiresIn 3600 the expiry is 3540 seconds from now. With 90, the value
                    // of 30 is raised to 60.
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.SECOND, adjustedExpiredInValue)
                    val accessExpirationDate = calendar.time

                    // Runs before the refresh expiry and the JSON check below, using the adjusted
                    // expiry date and the company name or an empty string.
                    sessionStore.saveSession(appContext,
                        accessToken,
                        accessExpirationDate,
                            employeeId.toString(),
                            companyName)

                    val refreshTokenExpiry = responseResult.refreshTokenExpiry
                    // A null or empty refresh expiry means none is written here.
                    if(!refreshTokenExpiry.isNullOrEmpty()) {
                        BiometricManager.setRefreshTokenExpiry(appContext, refreshTokenExpiry)
                    }

                    // The result, serialized with the requested locale, must be valid JSON before
                    // the login result is saved. If it is not, the callback gets
                    // GENERIC_LOGIN_ERROR even though saveSession above has already run.
                    val json = responseResult.toJson(requestedLocale)
                    if(!JsonUtils.isValidJson(json)) {
                        callback.invoke(LoginErrorWrapper(LoginError.GENERIC_LOGIN_ERROR))
                        return
                    }

                    // Reads the same calendar, so this is the adjusted access expiry in whole
                    // epoch seconds as a decimal string, not the current time.
                    val epochSeconds = calendar.timeInMillis / 1000
                    val epochSecondsAsInteger = epochSeconds.toString()
                    // The final flag is true only for TOTP logins. A null callback then signals
                    // success.
                    sessionStore.saveLoginResult(appContext,
                        accessToken,
                        epochSecondsAsInteger,
                            json as String,
                            loginType,
                            uuid,
                            sessionId,
                            loginType === LoginMethod.TOTP)
                    callback.invoke(null)
                }
            } catch (exception: Exception) {
                Logger.logException("Unexpected loginError occurred, loginType = $loginType", exception)
                callback.invoke(LoginErrorWrapper(LoginError.GENERIC_LOGIN_ERROR))
            }
        }

        /**
         * Sends account and password with loginType's grant type and handles the reply with that
         * same loginType, so FINGERPRINT and TOTP get their special handling in
         * handleLoginResponse. Exceptions while building the request are thrown to the caller.
         */
        @JvmStatic
        fun submitPasswordLogin(appContext: Context,
                                accountNumberOrUsername: String,
                                password: String,
                                totp: String?,
                                locale: String,
                                loginType: LoginMethod,
                                rsaTransactionId: String?,
                                callback: (LoginErrorWrapper?) -> Unit) {
            val credentialParams = loadDeviceCredential(accountNumberOrUsername)
            // As in submitRefreshLogin, a credential is attached only when both the id and the
            // security code exist.
            val deviceCredentialId = if (credentialParams.size == 2) credentialParams["deviceCredentialId"].toString() else null
            val deviceSecurityCode = if (credentialParams.size == 2) credentialParams["deviceSecurityCode"].toString() else null
            val params = buildPasswordParams(loginType, accountNumberOrUsername, password, locale, totp, rsaTransactionId, deviceCredentialId, deviceSecurityCode)

            val service = HttpClientFactory.buildSensorRetrofit(appContext).create(AuthApi::class.java)

            val call = service.requestTokens(params)
            call.enqueue(object : Callback<Result> {
                override fun onResponse(call: Call<Result>, response: Response<Result>) {
                    val store: LoginSessionStore = DefaultLoginSessionStore()
                    handleLoginResponse(appContext, store, loginType, locale, response, callback)
                }

                override fun onFailure(call: Call<Result>, t: Throwable) {
                    handleLoginFailure(t, callback)
                }
            })
        }

        /**
         * Every key is always present: a null idToken, credential id or security code is sent as
         * an empty string, and the biometric type is fixed to AndroidFingerprintId. employeeId
         * goes through toLong, which throws NumberFormatException for a non-numeric value.
         */
        fun buildRefreshParams(employeeId: String, refreshToken: String, deviceId: String, locale: String, idToken: String?, accountNumberOrUsername: String, deviceCredentialId: String?, deviceSecurityCode: String?): HashMap<String, Any> {
            return hashMapOf(
                    "authType" to LoginMethod.REFRESH_TOKEN.tokenGrantType,
                    "employeeId" to employeeId.toLong(),
                    "refreshToken" to refreshToken,
                    "deviceId" to deviceId,
                    "locale" to locale,
                    "clientSoftwareVersion" to DeviceInfo.getUserAgent(),
                    "clientPlatform" to "Android",
                    "clientOS" to DeviceInfo.getOsVersion(),
                    "clientDeviceType" to DeviceInfo.getDeviceName(),
                    "biometricIdType" to "AndroidFingerprintId",
                    "biometricIdToken" to (idToken ?: ""),
                    "accountNumber" to accountNumberOrUsername,
                    "deviceCredentialId" to (deviceCredentialId ?: ""),
                    "deviceSecurityCode" to (deviceSecurityCode ?: "")
            )
        }

        /**
         * Optional values are added only when non-null and non-empty, so unlike buildRefreshParams
         * an absent value is omitted rather than sent empty. For example, totp = "" with
         * rsaTransactionId = null leaves out both keys.
         */
        fun buildPasswordParams(loginType: LoginMethod, accountNumberOrUsername: String, password: String, locale: String, totp: String?, rsaTransactionId: String?, deviceCredentialId: String?, deviceSecurityCode: String?): HashMap<String, Any>  {
            val params: HashMap<String, Any> = hashMapOf(
                    "authType" to loginType.tokenGrantType,
                    "accountNumber" to accountNumberOrUsername,
                    "password" to password,
                    "locale" to locale,
                    "clientSoftwareVersion" to DeviceInfo.getUserAgent(),
                    "clientPlatform" to "Android",
                    "clientOS" to DeviceInfo.getOsVersion(),
                    "clientDeviceType" to DeviceInfo.getDeviceName()
            )

            if (!totp.isNullOrEmpty()) {
                params["totp"] = totp
            }

            if (!rsaTransactionId.isNullOrEmpty()) {
                params["rsaTransactionId"] = rsaTransactionId
            }

            if (!deviceCredentialId.isNullOrEmpty()) {
                params["deviceCredentialId"] = deviceCredentialId
            }

            if (!deviceSecurityCode.isNullOrEmpty()) {
                params["deviceSecurityCode"] = deviceSecurityCode
            }
            return params
        }
    }
}
