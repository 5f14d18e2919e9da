/*
 * Runs the username step of sign-in: it inflates and brands the layout, and enables Continue once
 * the field has text. On submit it either moves to password entry or looks up an identity provider
 * for the email domain and launches SSOActivity for a result. The typed username lives in the
 * activity-scoped LoginViewModel, which is written by submit, onPause and the saved-preference
 * restore in onStart. showLoading and hideLoading bracket the asynchronous SsoHelper callbacks by
 * swapping the biometric button for a progress bar and toggling Continue.
 */
package com.alvavan.android.ptp.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alvavan.android.ptp.branding.BrandColor
import com.alvavan.android.ptp.branding.FilledButton
import com.alvavan.android.ptp.fingerprint.FingerprintAuthenticator
import com.alvavan.globalstockandrewards.R
import app.biometric.BiometricManager
import app.config.BrandColors
import app.config.BrandUtil
import app.config.createCircleDrawable
import app.config.createRoundedDrawable
import app.login.LoginViewModel
import app.login.SsoHelper
import app.login.UsernameValidator
import prefs.PreferenceStore
import ui.PtpId
import app.util.FontManager
import app.util.JsonUtils
import app.util.Logger

class SignInUsernameFragment : Fragment() {

    /**
     * Obtained from the activity's ViewModelProvider, so the username it holds outlives this
     * fragment's view and is the same instance any other fragment of LoginActivity gets.
     */
    private lateinit var loginViewModel: LoginViewModel
    private lateinit var userPreferences: PreferenceStore
    private lateinit var loginActivity: LoginActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // initialize view
        val view = inflater.inflate(R.layout.fragment_sign_in_username, container, false)

        // use parent activity pieces
        loginActivity = activity as LoginActivity
        // The cast on the line above throws ClassCastException if the host activity is not a
        // LoginActivity, so this fragment only works inside that activity.
        loginViewModel = ViewModelProvider(loginActivity).get(LoginViewModel::class.java)
        userPreferences = PreferenceStore(loginActivity)
        val primaryFont = FontManager.primaryTypeface
        val secondaryFont = FontManager.secondaryTypeface

        val container = view.findViewById<ConstraintLayout>(PtpId.CONTAINER)
        container.setBackgroundColor((BrandColors.darkBrandColor))
        val contentLayout = view.findViewById<LinearLayout>(PtpId.CONTENT)
        // Brands flagged as top-aligned pin the content to the top; every other brand centres it
        // vertically.
        contentLayout.gravity = if (BrandUtil.isTopAligned()) Gravity.TOP else Gravity.CENTER

        // touch ID
        view.findViewById<ImageButton>(PtpId.BIOMETRIC_BUTTON).background =
            createCircleDrawable(view.findViewById<ImageButton>(PtpId.BIOMETRIC_BUTTON).width)
        // Tapping the biometric button hands control to the activity; whether the button is
        // visible at all is decided later in refreshLoginState.
        view.findViewById<ImageButton>(PtpId.BIOMETRIC_BUTTON).setOnClickListener { _ ->
            loginActivity.checkBiometricLogin()
        }

        // username
        view.findViewById<FilledButton>(PtpId.BUTTON).text = JsonUtils.capitalizeFirst(getString(R.string.button_continue_ALL_CAPS))
        // Continue starts disabled and is enabled only by the text watcher below. The watcher
        // tests isNotEmpty while submit tests isBlank, so "   " enables the button and then shows
        // the missing-username error.
        view.findViewById<FilledButton>(PtpId.BUTTON).isEnabled = false
        view.findViewById<FilledButton>(PtpId.BUTTON).setOnClickListener {
          submitUsername()
        }
        view.findViewById<TextView>(PtpId.ENTRY_MESSAGE).setTextColor(BrandColor.inactivityLabelText.resolveColor())
        view.findViewById<TextView>(PtpId.ENTRY_MESSAGE).typeface = secondaryFont
        val logoImageView = view.findViewById<ImageView>(PtpId.LOGO)
        // Replacing the params resets the logo to WRAP_CONTENT with centred gravity and no top
        // margin; configureBrandedLayout may overwrite these again.
        if(BrandUtil.hasCenteredLogo()){
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER
            layoutParams.topMargin = 0
            logoImageView.layoutParams = layoutParams
        }
        // refresh token expiry message
        view.findViewById<TextView>(PtpId.EXPIRED_TITLE).typeface = primaryFont
        view.findViewById<TextView>(PtpId.EXPIRED_TITLE).text =
            getString(R.string.refresh_token_expired_title)
        view.findViewById<TextView>(PtpId.EXPIRED_MESSAGE).typeface = secondaryFont
        view.findViewById<TextView>(PtpId.EXPIRED_MESSAGE).text =
            getString(R.string.refresh_token_expired)
        // annnnnnnnnddd ... the username entry
        view.findViewById<TextInputLayout>(PtpId.INPUT_LAYOUT).hint = getString(R.string.login_accountNumberOrUsernameOrEmail)
        view.findViewById<TextInputLayout>(PtpId.INPUT_LAYOUT).typeface = secondaryFont
        view.findViewById<TextInputEditText>(PtpId.INPUT).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every edit, including the programmatic setText in restoreSavedUsername,
                // so a restored username also enables Continue.
                view.findViewById<FilledButton>(PtpId.BUTTON).isEnabled = s.isNotEmpty()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        // Only the keyboard's Done action submits and is consumed by returning true; other actions
        // return false so the default editor handling still runs.
        view.findViewById<TextInputEditText>(PtpId.INPUT).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitUsername()

                true
            } else {
                false
            }
        }

        // entry message
        val entryMessage = loginActivity.intent.getStringExtra("ENTRY_MESSAGE")
        // A missing extra (null) and an empty string both hide the message row.
        if (entryMessage.isNullOrEmpty()) {
            view.findViewById<TextView>(PtpId.ENTRY_MESSAGE).visibility = View.GONE
        } else {
            view.findViewById<TextView>(PtpId.ENTRY_MESSAGE).visibility = View.VISIBLE
            view.findViewById<TextView>(PtpId.ENTRY_MESSAGE).text = entryMessage
            // fade out if needed
            if (loginActivity.intent.getBooleanExtra("ENTRY_MESSAGE_SHOULD_FADE_OUT", false)) {
                val fadeOut = AnimationUtils.loadAnimation(loginActivity, R.anim.login_message_fade_out)
                view.findViewById<TextView>(PtpId.ENTRY_MESSAGE).startAnimation(fadeOut)
                // The extra is removed only for fading messages, so a fading message shows once,
                // while a non-fading one is shown again each time the view is recreated from the
                // same activity intent.
                loginActivity.intent.removeExtra("ENTRY_MESSAGE")
            }
        }
        // Runs last so that, for username-login brands, its hint replaces the account-number hint
        // set earlier.
        configureBrandedLayout(view)

        return view
    }

    private fun submitUsername() {
        // get data from views
        loginActivity.intent.putExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", true)
        requireView().findViewById<TextView>(PtpId.ENTRY_MESSAGE).visibility=View.GONE
        val username = requireView().findViewById<TextInputEditText>(PtpId.INPUT).text.toString()
        // if username is empty, show an error
        if (username.isBlank()) {
            // The error wording follows the brand's login mode, matching the hint chosen in
            // configureBrandedLayout.
            requireView().findViewById<TextInputLayout>(PtpId.INPUT_LAYOUT).error = if (BrandUtil.usesUsernameLogin()) getString(R.string.login_username_missing)
            else getString(R.string.login_accountNumberOrUsernameOrEmail_missing)
        } else {
            // The raw input is stored before validation, so the view model holds the username even
            // when the SSO route is taken.
            loginViewModel.username = username
            // try to decide what to do
            val validationResult = UsernameValidator.validate(loginViewModel.username)
            // The validator returns a pair: first is whether the input goes the email or SSO
            // route, second is the email's domain passed to the identity provider lookup.
            val usesEmail = validationResult.first
            val domain = validationResult.second
            // true sends the input through the asynchronous identity-provider lookup; false goes
            // straight to password entry with the field's error cleared.
            if (usesEmail) {
                continueWithEmailOrSSO(domain)
            } else {
                // show password
                requireView().findViewById<TextInputLayout>(PtpId.INPUT_LAYOUT).error = null
                // Turning error display off as well as nulling the text also removes the space the
                // error line took below the field.
                requireView().findViewById<TextInputLayout>(PtpId.INPUT_LAYOUT).isErrorEnabled = false
                // disable continue button
                requireView().findViewById<FilledButton>(PtpId.BUTTON).isEnabled = false
                // move to password fragment
                loginActivity.showPasswordEntry()
            }
        }
    }

    private fun continueWithEmailOrSSO(domain: String) {
        // show loader
        val activity = activity
        // Without an attached activity there is no context for the lookup, so only a generic error
        // dialog is shown.
        if (activity == null) {
            LoginAlertDialogFragment.create(LoginAlertDialogFragment.AlertType.GENERIC_ERROR).show(parentFragmentManager, "LOGIN_ALERT_DIALOG_FRAGMENT")
        }
        else {
            // The loader stays up until the lookup callback runs; the callback ends in exactly one
            // of SSO launch, alert dialog or password entry.
            showLoading()

            // look up the identity provider
            SsoHelper.lookupIdentityProvider(activity.applicationContext, domain) { identityProvider: String?, alertType: LoginAlertDialogFragment.AlertType? ->
                try {
                    // hide loader
                    hideLoading()
                    if (identityProvider != null) {
                        // startSsoActivity calls showLoading again right after the hideLoading
                        // above, so the progress bar remains through the server check.
                        startSsoActivity(identityProvider)
                    } else if (alertType != null) {
                        LoginAlertDialogFragment.create(alertType).show(parentFragmentManager, "LOGIN_ALERT_DIALOG_FRAGMENT")
                    } else {
                        // show password
                        requireView().findViewById<TextInputLayout>(PtpId.INPUT_LAYOUT).error = null
                        requireView().findViewById<TextInputLayout>(PtpId.INPUT_LAYOUT).isErrorEnabled = false
                        // disable continue button
                        requireView().findViewById<FilledButton>(PtpId.BUTTON).isEnabled = false
                        // move to password fragment
                        loginActivity.showPasswordEntry()
                    }
                } catch (e: IllegalStateException) {
                    // requireView and parentFragmentManager throw IllegalStateException when the
                    // callback arrives after the view is destroyed or the fragment detached; the
                    // outcome is then dropped and only logged.
                    Logger.logException("IllegalStateException when continuing with email or SSO", e)
                    Log.e("SignInUsernameFragment::continueWithEmailOrSSO", "IllegalStateException", e)
                }
            }
        }
    }

    override fun onPause() {
        // The text is saved before super.onPause so a view recreated later can refill the field
        // from the view model instead of the stored preference.
        loginViewModel.username = requireView().findViewById<TextInputEditText>(PtpId.INPUT).text.toString()
        super.onPause()
    }

    private fun configureBrandedLayout(view: View) {
        if(BrandUtil.usesUsernameLogin()){
            // applyDimension multiplies by the screen density and toInt truncates; at density 2.0,
            // 160 dp becomes 320 px for the container height.
            val heightDp = 160
            val heightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                heightDp.toFloat(),
                resources.displayMetrics
            ).toInt()
            view.findViewById<TextInputLayout>(PtpId.INPUT_LAYOUT).hint = getString(R.string.login_username)
            // The container gets a fixed height rather than its layout's own value, and the title
            // is shown only for this brand mode.
            view.findViewById<ConstraintLayout>(PtpId.CONTAINER).layoutParams.height =  heightPx
            view.findViewById<TextView>(PtpId.TITLE).visibility = View.VISIBLE
            val logoImageView = view.findViewById<ImageView>(PtpId.LOGO)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // At density 3.0 the logo becomes 208 dp × 3 = 624 px wide and 48 dp × 3 = 144 px
            // tall, with a 20 dp top margin of 60 px.
            val widthDp = 208
            val widthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                widthDp.toFloat(),
                resources.displayMetrics
            ).toInt()

            val logoHeightDp = 48
            val logoHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                logoHeightDp.toFloat(),
                resources.displayMetrics
            ).toInt()
            layoutParams.width = widthPx
            layoutParams.height = logoHeightPx
            layoutParams.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20F,
                resources.displayMetrics
            ).toInt()
            // Assigned after any centred-logo params from onCreateView, so when both brand flags
            // hold, this fixed size and default gravity win.
            logoImageView.layoutParams = layoutParams
        }
    }

    // we have restored the username from a previous session. if there isn't already a username,
    // we'll treat this as the username (i.e. put it in the view).
    private fun restoreSavedUsername() {
        // get/restore saved username
        val username = PreferenceStore(activity).get("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME")
        // The saved value fills the view model only when that value is non-blank and the view
        // model is still blank. Text kept from onPause or an earlier submit therefore takes
        // precedence over the stored preference.
        if (username != null && !username.isBlank()) {
            // restore to view model
            if (loginViewModel.username.isBlank()) {
                loginViewModel.username = username
            }
        }

        // display username
        val updatedUsername = loginViewModel.username
        // Whatever the view model holds, even an empty string, replaces the field's current text
        // on each onStart.
        requireView().findViewById<TextInputEditText>(PtpId.INPUT).setText(updatedUsername)
        // Puts the cursor after the last character so the user can keep typing or delete from the
        // end.
        requireView().findViewById<TextInputEditText>(PtpId.INPUT).setSelection(loginViewModel.username.length)
    }

    /**
     * useSecondRequest chooses request code 14 instead of 13, letting LoginActivity's result
     * handling tell a first SSO attempt from a second.
     */
    fun startSsoActivity(identityProviderId: String, useSecondRequest: Boolean = false) {
        showLoading()
        SsoHelper.checkServerAvailability { result: LoginAlertDialogFragment.AlertType? ->
            try {
                // Only the UNSECURE_CONNECTION and OFAC_COUNTRY_INVALID results stop the launch;
                // any other result, null included, opens SSOActivity.
                if (result == LoginAlertDialogFragment.AlertType.UNSECURE_CONNECTION) {
                    LoginAlertDialogFragment.create(result).show(parentFragmentManager, "LOGIN_ALERT_DIALOG_FRAGMENT")
                    hideLoading()
                } else if(result == LoginAlertDialogFragment.AlertType.OFAC_COUNTRY_INVALID) {
                    LoginAlertDialogFragment.create(result).show(parentFragmentManager, "LOGIN_ALERT_DIALOG_FRAGMENT")
                    // The alerts hide the loader here; the SSO launch branch leaves it showing.
                    hideLoading()
                } else {
                    // Started from loginActivity rather than this fragment, so the result is
                    // delivered to the activity with the request code chosen below.
                    val startSsoIntent = Intent(loginActivity, SSOActivity::class.java)
                    startSsoIntent.putExtra("EXTRA_IDP", identityProviderId)
                    if (useSecondRequest) {
                        // request code of a second SSO request
                        loginActivity.startActivityForResult(
                            startSsoIntent,
                            14
                        )
                    } else {
                        // request code of a first SSO request
                        loginActivity.startActivityForResult(
                            startSsoIntent,
                            13
                        )
                    }
                }
            } catch (e: IllegalStateException) {
                Logger.logException("IllegalStateException starting SSO activity", e)
                // As in continueWithEmailOrSSO, a callback arriving after the view or fragment
                // manager is gone is logged and otherwise ignored.
                Log.e("SignInUsernameFragment::startSSOActivity", "IllegalStateException", e)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Every step here uses requireView, so they rely on onStart running after onCreateView has
        // returned the view.
        restoreSavedUsername()

        // refresh biometrics
        refreshLoginState()

        // if we have an expired refresh token, use the highlighted style for our message
        updateMessageStyle()
    }

    // refreshes the visibility of the biometric button
    fun refreshLoginState() {
        // check device has support for biometric login
        if (FingerprintAuthenticator.hasEnrolledFingerprints(loginActivity)) {
            // check we have stored credentials
            // The button shows only when fingerprints are enrolled, credentials are stored and the
            // refresh token is still valid; any failed check falls through to hiding it.
            if (BiometricManager.hasCredentials(userPreferences)) {
                // if the stored refresh token is not expired
                if (!BiometricManager.isRefreshTokenExpired(userPreferences)) {
                    // show the floating button as we have biometric actions to perform
                    showBiometricButton()
                    // Returning early skips the hide call below, so the button is shown only when
                    // all three checks pass.
                    return
                }
            }
        }

        // can't use touch ID. hide the floating 'biometric' button as we don't have biometric
        // actions to perform
        hideBiometricButton()
    }

    fun updateMessageStyle() {
        // Exactly one of the expired-token panel and the entry-message row is visible after this
        // call.
        if (BiometricManager.isRefreshTokenExpired(userPreferences)) {
            val container = requireView().findViewById<ConstraintLayout>(PtpId.EXPIRED_MESSAGE_BOX)
            // A fresh rounded background is built on each call, using the login message colour
            // rather than a brand colour.
            container.background = createRoundedDrawable(ContextCompat.getColor(loginActivity,R.color.login_screen_message_background_color))
            requireView().findViewById<TextView>(PtpId.EXPIRED_TITLE).setTextColor(BrandColor.labelText.resolveColor())
            requireView().findViewById<TextView>(PtpId.EXPIRED_MESSAGE).setTextColor(BrandColor.labelText.resolveColor())
            requireView().findViewById<ConstraintLayout>(PtpId.EXPIRED_PANEL).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(PtpId.ENTRY_MESSAGE_ROW).visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(PtpId.EXPIRED_PANEL).visibility = View.GONE
            requireView().findViewById<LinearLayout>(PtpId.ENTRY_MESSAGE_ROW).visibility = View.VISIBLE
        }
    }

    /**
     * Public so LoginActivity can toggle Continue directly without going through the text watcher.
     */
    fun setContinueEnabled(enabled: Boolean) {
        requireView().findViewById<FilledButton>(PtpId.BUTTON).isEnabled = enabled
    }

    // hides the floating 'biometric' button
    fun hideBiometricButton() {
        // Leaves the progress bar as it is; callers that want a clean state use
        // showBiometricButton or hideLoading.
        requireView().findViewById<ImageButton>(PtpId.BIOMETRIC_BUTTON).visibility = View.GONE
    }

    // shows the floating 'biometric' button
    fun showBiometricButton() {
        requireView().findViewById<ImageButton>(PtpId.BIOMETRIC_BUTTON).visibility = View.VISIBLE
        // Showing the button also hides the progress bar, so the two are never visible together
        // through this path.
        requireView().findViewById<ProgressBar>(PtpId.BIOMETRIC_PROGRESS).visibility = View.GONE
    }

    // hides the floating 'biometric' button and shows the progress bar
    fun showLoading() {
        requireView().findViewById<ImageButton>(PtpId.BIOMETRIC_BUTTON).visibility = View.GONE
        requireView().findViewById<ProgressBar>(PtpId.BIOMETRIC_PROGRESS).visibility = View.VISIBLE
        // Disabling Continue blocks the button during a lookup, but the keyboard Done action still
        // reaches submitUsername.
        requireView().findViewById<FilledButton>(PtpId.BUTTON).isEnabled = false
    }

    // hides the progress bar. don't restore the touch ID button
    fun hideLoading() {
        requireView().findViewById<ProgressBar>(PtpId.BIOMETRIC_PROGRESS).visibility = View.GONE
        // Continue is re-enabled regardless of the field's content, and the biometric button stays
        // hidden until refreshLoginState runs again.
        requireView().findViewById<FilledButton>(PtpId.BUTTON).isEnabled = true
    }
}
