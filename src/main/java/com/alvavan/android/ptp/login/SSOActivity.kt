/*
 * Runs an OpenID Connect sign-in through AppAuth for the identity provider named in EXTRA_IDP and
 * hands the outcome back to its caller as an activity result. onCreate checks the extra and calls
 * startAuthFlow, which builds the authorization request, limits the browsers that may be used, and
 * launches the flow under REQUEST_CODE. onActivityResult either passes the authorization response
 * on for a token exchange or turns the error into a cancelled or failed result. The asynchronous
 * token callback ends in handleAuthResult, which finishes with the ID token or with an error.
 * authService is created in startAuthFlow and disposed in onDestroy.
 */
package com.alvavan.android.ptp.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.Analytics
import app.login.SsoHelper
import app.util.Logger
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenResponse
import net.openid.appauth.browser.BrowserAllowList
import net.openid.appauth.browser.Browsers
import net.openid.appauth.browser.VersionRange
import net.openid.appauth.browser.VersionedBrowserMatcher

class SSOActivity : AppCompatActivity() {

    companion object {
        const val REQUEST_CODE = 12

        /**
         * Success and cancel start at RESULT_FIRST_USER, while failure reuses RESULT_CANCELED. An
         * activity that finishes without calling setResult therefore reads to the caller as
         * failed.
         */
        const val RESULT_AUTHORIZED = RESULT_FIRST_USER
        const val RESULT_CANCELLED = RESULT_FIRST_USER + 1
        const val RESULT_FAILED = RESULT_CANCELED

        const val EXTRA_IDP = "EXTRA_IDP"
        const val EXTRA_ID_TOKEN = "EXTRA_ID_TOKEN"
        const val EXTRA_ERROR_MESSAGE = "EXTRA_ERROR_MESSAGE"

        private const val STATE_SSO_ACTIVITY_WAITING_FOR_APPAUTH_RESULT =
            "STATE_SSO_ACTIVITY_WAITING_FOR_APPAUTH_RESULT"
    }

    /**
     * Stays null when onCreate exits early. Otherwise it holds the browser session until
     * onDestroy.
     */
    private var authService: AuthorizationService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restore from saved state means a flow was already in flight. The activity finishes
        // with no result set, which the caller sees as RESULT_FAILED, rather than starting a
        // second flow.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_SSO_ACTIVITY_WAITING_FOR_APPAUTH_RESULT)) {
            finish()
            return
        }

        val idp = intent.getStringExtra(EXTRA_IDP)
        // A missing or blank provider ends at once with the default generic alert.
        if (idp.isNullOrBlank()) {
            finishWithError()
            return
        }

        startAuthFlow(idp)
    }

    override fun onDestroy() {
        super.onDestroy()
        authService?.dispose()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // The flag is written on every save, so any recreation from saved state takes the early
        // finish in onCreate.
        savedInstanceState.putBoolean(STATE_SSO_ACTIVITY_WAITING_FOR_APPAUTH_RESULT, true)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code or a null intent falls through to finishWithError at the end.
        if (requestCode == REQUEST_CODE && data != null) {
            val response = AuthorizationResponse.fromIntent(data)

            if (response != null) {
                handleAuthResponse(response)
                return
            } else {
                val ex = AuthorizationException.fromIntent(data)
                if (ex != null) {
                    // A user cancel is the only error reported as RESULT_CANCELLED, and it skips
                    // both logging and analytics.
                    if (ex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code) {
                        finishCancelled()
                        return
                    } else if (ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // Every error except this kind is logged; the error result is returned either way.
                        Logger.logException(
                            "OpenIDConnectSSOException", ex
                        )
                    }

                    // Analytics is recorded for every error other than a cancel, including network
                    // errors, which are not logged.
                    Analytics.trackEventWithoutLabel(
                        this,
                        "SSO Error",
                        "OpenID Connect Workflow"
                    )
                }
            }
        }

        // Reached for a foreign request code, null data, an intent that holds neither a response
        // nor an exception, or any error other than a cancel.
        finishWithError()
    }

    private fun handleAuthResponse(response: AuthorizationResponse?) {
        val tokenExchangeRequest = response?.createTokenExchangeRequest()

        if (tokenExchangeRequest == null) {
            finishWithError()
            return
        }

        // The exchange runs asynchronously, so this returns at once and the activity finishes
        // later from handleAuthResult.
        authService?.performTokenRequest(tokenExchangeRequest) { tokenResponse: TokenResponse?, ex: AuthorizationException? ->
            handleAuthResult(
                tokenResponse,
                ex
            )
        }
    }

    /**
     * The error and the token are checked separately. An error is logged and tracked, but the
     * result depends only on whether a non-blank ID token came back.
     */
    private fun handleAuthResult(response: TokenResponse?, ex: AuthorizationException?) {
        if (ex != null) {
            if (ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                // Every error except this kind is logged; the error result is returned either way.
                Logger.logException(
                    "OpenIDConnectSSOException",
                    ex
                )
            }

            Analytics.trackEventWithoutLabel(
                this,
                "SSO Error",
                "OpenID Connect Workflow"
            )
        }

        // A missing response or token becomes "", which fails the blank check below, as does a
        // token of only spaces.
        val idToken = response?.idToken ?: ""

        if (!idToken.isBlank()) {
            finishWithIdToken(idToken)
        } else {
            finishWithError()
        }
    }

    private fun buildAuthRequest(
        idp: String,
        serviceConfig: AuthorizationServiceConfiguration
    ): AuthorizationRequest {
        return AuthorizationRequest.Builder(
            serviceConfig,
            "mobile-sso",
            "code",
            Uri.parse("globalstock://auth")
        )
            .setAdditionalParameters(mapOf("idp" to idp))
            .setPrompt("login")
            .setScopes("openid", "profile")
            .build()
    }

    private fun startAuthFlow(idp: String) {
        // A cached configuration is preferred over building one, and a null from both ends the
        // flow with an error.
        val serviceConfig = SsoHelper.serviceConfig ?: SsoHelper.buildServiceConfig()

        if (serviceConfig == null) {
            finishWithError()
            return
        }

        val authRequest = buildAuthRequest(idp, serviceConfig)

        // Only Chrome custom tabs and the two listed packages are allowed, each in custom-tab mode
        // and only from the given minimum version.
        val appAuthConfig = AppAuthConfiguration.Builder()
            .setBrowserMatcher(
                BrowserAllowList(
                    VersionedBrowserMatcher.CHROME_CUSTOM_TAB,
                    VersionedBrowserMatcher(
                        "com.sec.android.app.sbrowser",
                        Browsers.SBrowser.SIGNATURE_SET,
                        true,
                        VersionRange.atLeast("5.4")
                    ),
                    VersionedBrowserMatcher(
                        "org.mozilla.firefox",
                        Browsers.Firefox.SIGNATURE_SET,
                        true,
                        VersionRange.atLeast("57")
                    )
                )
            )
            .build()

        authService = AuthorizationService(this, appAuthConfig)

        try {
            startActivityForResult(authService!!.getAuthorizationRequestIntent(authRequest), REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            finishWithError(LoginAlertDialogFragment.AlertType.CUSTOM_TABS_NOT_AVAILABLE)
        }
    }

    private fun finishCancelled() {
        val result = Intent()

        setResult(RESULT_CANCELLED, result)
        finish()
    }

    /**
     * The alert type travels in the result under EXTRA_ERROR_MESSAGE, defaulting to the generic
     * message.
     */
    private fun finishWithError(alertType: LoginAlertDialogFragment.AlertType = LoginAlertDialogFragment.AlertType.GENERIC_MESSAGE_WITH_APP_NAME) {
        val result = Intent()
        result.putExtra(EXTRA_ERROR_MESSAGE, alertType)

        setResult(RESULT_FAILED, result)
        finish()
    }

    private fun finishWithIdToken(idToken: String) {
        val result = Intent()
        result.putExtra(EXTRA_ID_TOKEN, idToken)

        setResult(RESULT_AUTHORIZED, result)
        finish()
    }
}
