/*
 * Runs the single sign-on network steps: a reachability check of the identity host, a lookup of
 * the identity provider id for a domain, and OpenID discovery through AppAuth. Results reach
 * callers through lambdas that carry an alert type, null meaning no error, invoked from Retrofit's
 * callback. pingFederateUrl is state shared by refreshBaseUrl, fetchDiscoveryConfig and
 * buildServiceConfig, so refreshBaseUrl has to run first for the later two to use the context's
 * base url. serviceConfig is filled in asynchronously after fetchDiscoveryConfig.
 */
package app.login

import analytics.Analytics
import android.content.Context
import android.net.Uri
import app.auth.ApiBaseUrl
import app.auth.ErrorChecker
import app.auth.IdentityProviderApi
import app.config.BrandUtil
import app.ui.ids.HttpClientFactory
import app.util.Logger
import com.alvavan.android.ptp.branding.BrandUrl
import com.alvavan.android.ptp.login.LoginAlertDialogFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLException
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationServiceConfiguration
import okhttp3.ResponseBody
import org.json.JSONObject

object SsoHelper {

    /**
     * Stays null until discovery finishes, then is overwritten with whatever discovery returns,
     * including null after a failure; nothing outside this object can assign it.
     */
    var serviceConfig: AuthorizationServiceConfiguration? = null
        private set

    /**
     * Refreshed with the current base url by [refreshBaseUrl].
     */
    private var pingFederateUrl: String = BrandUrl.pingFederateHost.url

    /**
     * Always queries the fixed host from BrandUrl, not pingFederateUrl, so refreshBaseUrl has no
     * effect here. Any successful HTTP status means available and the callback gets null; other
     * statuses are mapped through ErrorChecker to the OFAC alert or a generic one.
     */
    @JvmStatic
    fun checkServerAvailability(
        lookupCallback: (error: LoginAlertDialogFragment.AlertType?) -> Unit
    ) {
        HttpClientFactory.buildRetrofitForUrl(BrandUrl.pingFederateHost.url)
            .create(IdentityProviderApi::class.java)
            .getOpenIdConfiguration()
            .enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful) {
                            lookupCallback(null)
                        } else {
                            val error = ErrorChecker.getError(response.code())
                            when {
                                ErrorChecker.isOfacError(error) ->
                                    lookupCallback(
                                        LoginAlertDialogFragment.AlertType.OFAC_COUNTRY_INVALID
                                    )
                                else -> lookupCallback(LoginAlertDialogFragment.AlertType.GENERIC_ERROR)
                            }
                        }
                    }

                    // Failures with no HTTP response: TLS and certificate path errors become
                    // UNSECURE_CONNECTION, everything else NETWORK_ERROR.
                    override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                        when (e) {
                            is SSLException, is CertPathValidatorException ->
                                lookupCallback(LoginAlertDialogFragment.AlertType.UNSECURE_CONNECTION)
                            else ->
                                lookupCallback(LoginAlertDialogFragment.AlertType.NETWORK_ERROR)
                        }
                    }
                }
            )
    }

    // retrieve endpoints from discovery service
    private fun onConfigDiscovered(
        context: Context,
        config: AuthorizationServiceConfiguration?,
        exception: AuthorizationException?
    ) {
        // Network errors are tracked in analytics but not logged, other errors are both; the
        // config is assigned in either case.
        if (exception != null) {
            if (exception != AuthorizationException.GeneralErrors.NETWORK_ERROR)
                Logger.logException("SSO exception", exception)
            Analytics.trackEventWithoutLabel(
                context,
                "SSO Error",
                "OpenID Connect Discovery"
            )
        }
        serviceConfig = config
    }

    /**
     * Calls back with the idpId and no alert when a successful response parses. A successful
     * response with no body gives GENERIC_ERROR; a failed status gives OFAC_COUNTRY_INVALID when
     * ErrorChecker flags the code, otherwise null for both.
     */
    @JvmStatic
    fun lookupIdentityProvider(
        context: Context,
        domain: String,
        lookupCallback: (idpId: String?, error: LoginAlertDialogFragment.AlertType?) -> Unit
    ) {
        HttpClientFactory.buildRetrofit(context)
            .create(IdentityProviderApi::class.java)
            .getIdentityProvider(domain)
            .enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        var error: String? = null

                        if (response.isSuccessful) {
                            try {
                                // The response body can be read only once, so it is read here into
                                // a string before parsing.
                                val responseBody = response.body()?.string()
                                if (responseBody == null) {
                                    lookupCallback(
                                        null,
                                        LoginAlertDialogFragment.AlertType.GENERIC_ERROR
                                    )
                                    return
                                }
                                // Expects a JSON body of the form {"data":{"idpId":...}}; a
                                // missing key or malformed body throws and is logged below.
                                val idpId = JSONObject(responseBody)
                                    .getJSONObject("data")
                                    .getString("idpId")
                                lookupCallback(idpId, null)
                            } catch (exception: Exception) {
                                Logger.logException(
                                    "Error parsing identity provider for SSO",
                                    exception
                                )
                                error = exception.message
                            }
                        }

                        val errorObject = ErrorChecker.getError(response.code())
                        when {
                            ErrorChecker.isOfacError(errorObject) -> {
                                lookupCallback(
                                    null,
                                    LoginAlertDialogFragment.AlertType.OFAC_COUNTRY_INVALID
                                )
                                return
                            }
                            // Both values null tells the caller the lookup failed with no alert
                            // type to show.
                            !response.isSuccessful || error != null ->
                                lookupCallback(null, null)
                        }
                    }

                    // Transport failures are tracked in analytics first, then mapped as in
                    // checkServerAvailability.
                    override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                        Analytics.trackEventWithoutLabel(
                            context,
                            "SSO Error",
                            "Domain Lookup"
                        )
                        when (e) {
                            is SSLException, is CertPathValidatorException ->
                                lookupCallback(
                                    null,
                                    LoginAlertDialogFragment.AlertType.UNSECURE_CONNECTION
                                )
                            else ->
                                lookupCallback(null, LoginAlertDialogFragment.AlertType.NETWORK_ERROR)
                        }
                    }
                }
            )
    }

    /**
     * Chooses the fixed BrandUrl host when BrandUtil's brand check is true and the context's
     * ApiBaseUrl base url otherwise; fetchDiscoveryConfig and buildServiceConfig read the value
     * later.
     */
    @JvmStatic
    fun refreshBaseUrl(context: Context) {
        pingFederateUrl =
            if (BrandUtil.isShareworks()) BrandUrl.pingFederateHost.url
            else ApiBaseUrl.getBaseUrl(context)
    }

    /**
     * Does nothing unless the same BrandUtil check as in refreshBaseUrl passes, leaving
     * serviceConfig as it was. The lock covers only starting the request; the result comes later
     * through onConfigDiscovered.
     */
    @Synchronized
    fun fetchDiscoveryConfig(context: Context) {
        if (!BrandUtil.isShareworks()) return

        // AppAuth reads the issuer's OpenID discovery document from this base url.
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(pingFederateUrl)) {
                config: AuthorizationServiceConfiguration?,
                ex: AuthorizationException? ->
            onConfigDiscovered(context, config, ex)
        }
    }

    /**
     * Builds a config without any network call by appending fixed paths to pingFederateUrl: a base
     * of B gives B/as/authorization.oauth2 and B/as/token.oauth2.
     */
    fun buildServiceConfig(): AuthorizationServiceConfiguration {

        val authorizationEndpoint =
            Uri.parse(pingFederateUrl)
                .buildUpon()
                .appendEncodedPath("as/authorization.oauth2")
                .build()
        val tokenEndpoint =
            Uri.parse(pingFederateUrl).buildUpon().appendEncodedPath("as/token.oauth2").build()

        return AuthorizationServiceConfiguration(authorizationEndpoint, tokenEndpoint)
    }
}
