package com.alvavan.android.ptp.login

import android.content.Context
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import auth.TokenStore
import app.ui.ids.SessionStore
import app.ui.ids.ViewIds
import com.alvavan.android.ptp.branding.FilledButton
import com.alvavan.android.ptp.login.LoginTestSupport.await
import com.alvavan.android.ptp.login.LoginTestSupport.context
import com.alvavan.android.ptp.reactnative.SwReactNativeActivity
import com.alvavan.globalstockandrewards.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceStore
import signin.server.SignInApiServer
import ui.PtpId

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: SignInApiServer
    private lateinit var activity: LoginActivity

    @Before
    fun setUp() {
        LoginTestSupport.loadBrand()
        server = SignInApiServer()
        server.setMinimumAppVersion("1.0.0")
        LoginTestSupport.pointAt(server)
        TokenStore.accessToken = null
        TokenStore.expiryDate = null
    }

    @After
    fun tearDown() {
        server.close()
    }

    private fun launch(): LoginActivity {
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        return activity
    }

    private fun fragment(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)

    private fun dialog(tag: String) = fragment(tag) as DialogFragment?

    private fun enterUsername(name: String) {
        val view = fragment("USERNAME_ENTRY_FRAGMENT_SIGN_IN")!!.requireView()
        view.findViewById<TextInputEditText>(PtpId.TIETACDV).setText(name)
        view.findViewById<FilledButton>(PtpId.BUTTON).performClick()
    }

    private fun enterPassword(password: String) {
        await { fragment("PASSWORD_ENTRY_FRAGMENT_SIGN_IN")?.isResumed == true }
        val view = fragment("PASSWORD_ENTRY_FRAGMENT_SIGN_IN")!!.requireView()
        view.findViewById<TextInputEditText>(ViewIds.passwordEditText).setText(password)
        view.findViewById<FilledButton>(ViewIds.signInButton).performClick()
    }

    private fun enterCode(code: String) {
        await { fragment("TOTP_ENTRY_FRAGMENT_SIGN_IN")?.isResumed == true }
        val view = fragment("TOTP_ENTRY_FRAGMENT_SIGN_IN")!!.requireView()
        view.findViewById<TextInputEditText>(ViewIds.codeInput).setText(code)
        view.findViewById<FilledButton>(ViewIds.submitButton).performClick()
    }

    private fun awaitReactNativeScreen(): android.content.Intent {
        await { activity.isFinishing }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SwReactNativeActivity::class.java.name, started.component!!.className)
        assertEquals(900L, started.getLongExtra("INACTIVITY_TIMEOUT_SECONDS", 0))
        return started
    }

    private fun alertTitle(tag: String = "LOGIN_ERROR_ALERT_FRAGMENT"): String {
        await { dialog(tag)?.view != null }
        return dialog(tag)!!.requireView().findViewById<TextView>(R.id.alertDialogTitle).text.toString()
    }

    @Test
    fun opensOnTheUsernameStepWithTheSavedUsernameMenuAndFooter() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", "jdoe").commit()
        launch()

        val username = fragment("USERNAME_ENTRY_FRAGMENT_SIGN_IN")!!
        assertTrue(username.isVisible)
        assertEquals("jdoe", username.requireView().findViewById<TextInputEditText>(PtpId.TIETACDV).text.toString())
        assertNotNull(shadowOf(activity).optionsMenu.findItem(R.id.login_menuSettings))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login_needHelpSigningIn).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login_privacyPolicy).visibility)
    }

    @Test
    fun passwordSignInStoresTheSessionAndOpensTheReactNativeScreen() {
        server.addAccount("jdoe", "secret", "1001", "Acme")
        launch()

        enterUsername("jdoe")
        enterPassword("secret")
        awaitReactNativeScreen()

        val request = server.tokenRequests().single()
        assertEquals("CREDENTIALS", request["authType"].asString)
        assertEquals("jdoe", request["accountNumber"].asString)
        assertTrue(server.isAccessTokenLive(TokenStore.accessToken!!))
        assertEquals(TokenStore.accessToken, SessionStore.getInstance().jwt)
        assertEquals("1001", TokenStore.refreshToken)
        assertEquals("jdoe", PreferenceStore(context).getString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME"))
    }

    @Test
    fun anEmptyUsernameShowsTheFieldError() {
        launch()
        enterUsername("   ")

        val layout = fragment("USERNAME_ENTRY_FRAGMENT_SIGN_IN")!!.requireView().findViewById<TextInputLayout>(PtpId.TIL)
        assertEquals(context.getString(R.string.login_accountNumberOrUsernameOrEmail_missing), layout.error.toString())
        assertNull(fragment("PASSWORD_ENTRY_FRAGMENT_SIGN_IN"))
    }

    @Test
    fun offlineShowsTheNetworkAlertAndSendsNothing() {
        server.addAccount("jdoe", "secret", "1001", "Acme")
        launch()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)

        enterUsername("jdoe")
        enterPassword("secret")

        assertEquals(context.getString(R.string.login_failureNetworkError), alertTitle())
        assertTrue(server.tokenRequests().isEmpty())
    }

    @Test
    fun anEmailWithoutAnIdentityProviderGoesToThePasswordStep() {
        launch()
        enterUsername("jane@acme.example")

        await { fragment("PASSWORD_ENTRY_FRAGMENT_SIGN_IN")?.isResumed == true }
        val domain = fragment("PASSWORD_ENTRY_FRAGMENT_SIGN_IN")!!.requireView().findViewById<TextView>(ViewIds.domainText)
        assertEquals("jane@acme.example", domain.text.toString())
    }

    @Test
    fun totpStepResendsThePasswordWithTheCodeAndLetsTheUserRetry() {
        val secret = "12345678901234567890".toByteArray()
        server.addTotpAccount("tuser", "pw", "2002", "Acme", secret)
        launch()

        enterUsername("tuser")
        enterPassword("pw")
        val valid = SignInApiServer.totp(secret, System.currentTimeMillis())
        enterCode(if (valid == "000000") "111111" else "000000")
        await { dialog("TOTP_INFO_DIALOG_FRAGMENT") != null }
        val totp = fragment("TOTP_ENTRY_FRAGMENT_SIGN_IN") as SignInTOTPFragment
        assertFalse(totp.isLoading)

        enterCode(SignInApiServer.totp(secret, System.currentTimeMillis()))
        awaitReactNativeScreen()

        val requests = server.tokenRequests()
        assertEquals(3, requests.size)
        assertFalse(requests[0].has("totp"))
        assertEquals(requests[1]["rsaTransactionId"], requests[2]["rsaTransactionId"])
        assertEquals("pw", requests[2]["password"].asString)
        assertTrue(SessionStore.getInstance().isMfaDone)
    }

    @Test
    fun aLockedAccountShowsTheLockedAlert() {
        server.addLockedAccount("locked", "pw", "3003", "Acme")
        launch()

        enterUsername("locked")
        enterPassword("pw")

        assertEquals(context.getString(R.string.login_error_locked_account_title), alertTitle())
    }

    @Test
    fun aServerErrorShowsItsAlertAndReturnsToTheUsernameStep() {
        server.addAccount("jdoe", "secret", "1001", "Acme")
        launch()

        enterUsername("jdoe")
        enterPassword("wrong")

        assertEquals(context.getString(R.string.login_failureInvalidCredentials_title), alertTitle())
        val message = dialog("LOGIN_ERROR_ALERT_FRAGMENT")!!.requireView().findViewById<TextView>(R.id.alertDialogMessage)
        assertEquals(context.getString(R.string.login_failureInvalidCredentials), message.text.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun anAppVersionBelowTheSupportedOneShowsTheUpgradeAlert() {
        server.setMinimumAppVersion("99.0.0")
        launch()

        assertEquals(context.getString(R.string.app_upgrade_alert_title_update_APP_NAME, context.getString(R.string.app_name)), alertTitle())
        val alert = dialog("LOGIN_ERROR_ALERT_FRAGMENT")!!
        assertFalse(alert.isCancelable)
        alert.requireView().findViewById<View>(R.id.alertDialogHorizontalPositiveButton).performClick()
        assertEquals("market://details?id=com.alvavan.globalstockandrewards", shadowOf(activity).nextStartedActivity.dataString)
    }
}
