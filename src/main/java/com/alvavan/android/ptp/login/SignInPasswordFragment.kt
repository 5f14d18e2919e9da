/*
 * Builds the password screen, keeps the entered password in the activity-scoped LoginViewModel
 * across pause and resume, and starts login through LoginActivity.performLogin. onCreateView
 * styles the views from BrandColors, BrandUtil and FontManager, shows the username held in the
 * view model, and wires the field's watcher and Done key. Both the button and the Done key go
 * through submitPassword. Every later lookup uses requireView, so these methods must run only
 * while the view exists. showLoading locks the button and the field while a login is running.
 */
package com.alvavan.android.ptp.login

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.config.BrandColors
import app.config.BrandUtil
import app.login.LoginViewModel
import app.ui.ids.ViewIds
import app.util.FontManager
import app.util.JsonUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alvavan.android.ptp.branding.FilledButton
import com.alvavan.globalstockandrewards.R

/**
 * Password step of login. The entered text is held in loginViewModel.password.
 */
class SignInPasswordFragment : Fragment() {

    /**
     * Set in onCreateView and used later by submitPassword; reading it before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginActivity: LoginActivity
    /**
     * Also set in onCreateView; supplies the username for display and receives the password.
     */
    private lateinit var loginViewModel: LoginViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_sign_in_password, container, false)

        // Throws if this fragment is hosted by any other activity. LoginActivity supplies
        // performLogin.
        loginActivity = activity as LoginActivity
        // Scoped to the activity, so the stored value outlives this fragment's view.
        loginViewModel = ViewModelProviders.of(loginActivity).get(LoginViewModel::class.java)

        val secondaryFont = FontManager.secondaryTypeface
        val primaryFont = FontManager.primaryTypeface

        rootView.findViewById<ConstraintLayout>(ViewIds.backgroundLayout).setBackgroundColor(BrandColors.getAccentColor())

        // Centered branding puts the content in the vertical middle; otherwise it sits at the
        // bottom.
        rootView.findViewById<LinearLayout>(ViewIds.contentLayout).gravity = if (BrandUtil.isCenteredLayout()) {
            Gravity.CENTER_VERTICAL
        } else {
            Gravity.BOTTOM
        }

        rootView.findViewById<TextView>(ViewIds.titleText).run {
            typeface = secondaryFont
            setTextColor(BrandColors.getNoColor())
        }

        rootView.findViewById<TextView>(ViewIds.domainText).run {
            typeface = primaryFont
            setTextColor(BrandColors.getNoColor())
            // The username line reads loginViewModel.username once, at view creation; later
            // changes to it are not shown.
            text = loginViewModel.username
        }

        rootView.findViewById<FilledButton>(ViewIds.signInButton).run {
            text = JsonUtils.capitalizeFirst(getString(R.string.login_signinButton_ALL_CAPS))
            // Starts disabled. The text watcher enables it only while the field has text.
            isEnabled = false
            setOnClickListener(this@SignInPasswordFragment::onSignInClick)
        }

        rootView.findViewById<TextInputLayout>(ViewIds.passwordInputLayout).typeface = secondaryFont

        rootView.findViewById<TextInputEditText>(ViewIds.passwordEditText).let {
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Looks the button up on each change; an empty field disables it again, for
                    // example after the last character is deleted.
                    requireView().findViewById<FilledButton>(ViewIds.signInButton).isEnabled = s.isNotEmpty()
                }
            })

            // The keyboard's Done key submits through onPasswordEditorAction.
            it.setOnEditorActionListener(this::onPasswordEditorAction)
        }

        rootView.findViewById<TextInputLayout>(ViewIds.passwordInputLayout).requestFocus()

        return rootView
    }

    override fun onPause() {
        // The text is copied to the view model and then cleared from the widget. onResume puts it
        // back, so the input survives pausing and resuming.
        loginViewModel.password = requireView().findViewById<TextInputEditText>(ViewIds.passwordEditText).text.toString()
        requireView().findViewById<TextInputEditText>(ViewIds.passwordEditText).text?.clear()

        // Hides the keyboard using the field's window token; skipped when the fragment has no
        // activity.
        activity?.let {
            (it.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(requireView().findViewById<TextInputEditText>(ViewIds.passwordEditText).windowToken, 0)
        }

        // super.onPause runs last, after the text has been saved and cleared.
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // A stored password made only of spaces is not put back.
        if (!loginViewModel.password.isBlank()) {
            requireView().findViewById<TextInputEditText>(ViewIds.passwordEditText).run {
                setText(loginViewModel.password)
                // Places the cursor after the restored text.
                setSelection(loginViewModel.password.length)
            }
        }

        val password = requireView().findViewById<TextInputEditText>(ViewIds.passwordEditText)
        // Focus comes before showSoftInput, which needs the field focused for the keyboard to
        // attach.
        password.requestFocus()

        // SHOW_IMPLICIT asks for the keyboard without forcing it; the system may decline.
        activity?.let {
            (it.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(password, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun onSignInClick(view: View) {
        // The click and the Done key share one path, so both get the same empty check.
        submitPassword()
    }

    private fun onPasswordEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Consumes only the Done action. Other actions keep their default handling.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPassword()
            true
        } else {
            false
        }
    }

    private fun submitPassword() {
        // Reads the widget, not the view model, so this is the text currently on screen.
        val password = requireView().findViewById<TextInputEditText>(ViewIds.passwordEditText).text.toString()

        // The Done key skips the disabled button, so empty input is checked here as well.
        if (password.isEmpty()) {
            requireView().findViewById<TextInputLayout>(ViewIds.passwordInputLayout).error = getString(R.string.login_passwordMissing)
            return
        }

        // Clears an earlier missing-password error once input is present.
        requireView().findViewById<TextInputLayout>(ViewIds.passwordInputLayout).run {
            error = null
            isErrorEnabled = false
        }

        // Stored before login starts. performLogin is given null, not the password.
        loginViewModel.password = password

        // The spinner shows and the inputs lock before login starts, so a second tap can't submit
        // again until showLoading(false).
        showLoading(true)
        loginActivity.performLogin(null)
    }

    /**
     * Hiding the spinner re-enables the button even when the field is empty. submitPassword still
     * rejects empty input.
     */
    fun showLoading(show: Boolean) {
        // INVISIBLE keeps the spinner's space in the layout, so nothing shifts when it toggles.
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = if (show) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<FilledButton>(ViewIds.signInButton).isEnabled = !show
        requireView().findViewById<TextInputEditText>(ViewIds.passwordEditText).isEnabled = !show
    }

}
