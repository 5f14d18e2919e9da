/*
 * Collects a six-character TOTP code during sign-in and hands it to the host LoginActivity to
 * finish the login. onCreateView styles the views by brand and wires the text watcher, the Done
 * key and the buttons. submitCode stores the code on the shared LoginViewModel, enters the loading
 * state and calls performLogin. The activity is then expected to call showError or setLoading to
 * leave that state. The loading flag lets onStart keep the spinner after a restart, and the
 * keyboard is shown on start and after errors and hidden on pause.
 */
package com.alvavan.android.ptp.login

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import app.config.BrandUtil
import app.login.LoginViewModel
import app.ui.ids.ViewIds
import app.util.FontManager

import com.google.android.material.textfield.TextInputEditText
import com.alvavan.android.ptp.branding.BrandColor
import com.alvavan.android.ptp.branding.FilledButton
import com.alvavan.android.ptp.helpers.SimpleMessageDialogFragment
import com.alvavan.globalstockandrewards.R

class SignInTOTPFragment : Fragment() {
    
    private lateinit var loginActivity: LoginActivity
    private lateinit var loginViewModel: LoginViewModel

    /**
     * Mirrors the last value given to setLoading. onStart reads it to decide whether to restore
     * the idle controls.
     */
    private var loading = false
    /**
     * Set only through newInstance, and passed unchanged, possibly null, to performLogin on every
     * submit.
     */
    private var rsaTransactionId: String? = null
    
    /**
     * Read-only view of the loading flag for code outside the fragment.
     */
    val isLoading: Boolean get() = loading

    companion object {
        fun newInstance(rsaTransactionId : String?): SignInTOTPFragment {
            val fragment = SignInTOTPFragment()
            fragment.rsaTransactionId = rsaTransactionId
            return fragment
        }
    }

    private fun onRecoveryClick() {
        // Uses the same dialog tag as the error dialog in showError.
        val fragment: SimpleMessageDialogFragment = SimpleMessageDialogFragment.newInstanceWithResId(R.string.totp_recovery_code_prompt)
        fragment.show(parentFragmentManager, "TOTP_INFO_DIALOG_FRAGMENT")
    }

    /**
     * The typed code is stored on the view model before performLogin runs, so it is in place for
     * the login call. The rsaTransactionId passed in at creation goes along separately.
     */
    private fun submitCode() {
        loginViewModel.totp = requireView().findViewById<TextInputEditText>(ViewIds.codeInput).text.toString()
        setLoading(true)
        loginActivity.performLogin(rsaTransactionId)
    }

    /**
     * Holds the fragment's root view and looks up the submit button again on every text change.
     */
    private class CodeWatcher(private val view: View) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
        }

        // A TOTP code is complete at six characters
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // For example, five characters leave the button disabled, the sixth enables it, and a
            // seventh disables it again.
            view.findViewById<FilledButton>(ViewIds.submitButton).setEnabled(charSequence.length == 6)
        }

        override fun afterTextChanged(editable: Editable?) {
        }
    }

    private fun showKeyboard() {
        requireView().findViewById<TextInputEditText>(ViewIds.codeInput).requestFocus()
        // The fragment may already be detached, in which case only the focus request above takes
        // effect.
        val hostActivity: Activity? = activity
        if (hostActivity != null) {
            val imm = hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(requireView().findViewById<TextInputEditText>(ViewIds.codeInput), InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val fragmentView: View = inflater.inflate(R.layout.fragment_sign_in_totp, container, false)
        
        // The cast fails if another activity hosts this fragment. The view model is scoped to that
        // activity, so the typed code is visible to anything that obtains the model from the same
        // activity.
        loginActivity = activity as LoginActivity
        loginViewModel = ViewModelProvider(loginActivity).get(LoginViewModel::class.java)

        fragmentView.findViewById<TextView>(ViewIds.titleText).setTypeface(FontManager.secondaryTypeface)
        fragmentView.findViewById<TextView>(ViewIds.titleText).setTextColor(BrandColor.labelText.resolveColor())
        // Submit stays disabled until the watcher sees exactly six characters.
        fragmentView.findViewById<FilledButton>(ViewIds.submitButton).setEnabled(false)
        fragmentView.findViewById<FilledButton>(ViewIds.submitButton).setOnClickListener { submitCode() }
        fragmentView.findViewById<Button>(ViewIds.recoveryCodeButton).setOnClickListener { onRecoveryClick() }
        fragmentView.findViewById<Button>(ViewIds.recoveryCodeButton).setTypeface(FontManager.secondaryTypeface)
        fragmentView.findViewById<Button>(ViewIds.recoveryCodeButton).setTextColor(BrandColor.interactiveColor.resolveColor())

        // Dark brands override the title and recovery colours set just above, and also recolour
        // the background, input and icon.
        if(BrandUtil.isDarkBrand()) {
            fragmentView.setBackgroundColor(BrandColor.darkForegroundBrandColor.resolveColor())
            fragmentView.findViewById<TextView>(ViewIds.titleText).setTextColor(BrandColor.baseBrandColor.resolveColor())
            fragmentView.findViewById<Button>(ViewIds.recoveryCodeButton).setTextColor(BrandColor.baseBrandColor.resolveColor())
            fragmentView.findViewById<TextInputEditText>(ViewIds.codeInput).setTextColor(BrandColor.baseBrandColor.resolveColor())
            fragmentView.findViewById<TextInputEditText>(ViewIds.codeInput).setHintTextColor(BrandColor.baseBrandColor.resolveColor())
            fragmentView.findViewById<ImageView>(ViewIds.icon).setColorFilter(BrandColor.baseBrandColor.resolveColor())
        }

        fragmentView.findViewById<TextInputEditText>(ViewIds.codeInput).addTextChangedListener(CodeWatcher(fragmentView))
        // Returning true consumes the Done key. Like the button, it submits only a six-character
        // code.
        fragmentView.findViewById<TextInputEditText>(ViewIds.codeInput).setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done with any other length is still consumed but does nothing.
                if (view.text.length == 6) {
                    submitCode()
                }
                true
            } else {
                false
            }
        }

        return fragmentView
    }

    override fun onPause() {
        super.onPause()
        val hostActivity: Activity? = activity
        if (hostActivity != null) {
            val imm = hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the input's window token to dismiss the keyboard when the fragment leaves the
            // foreground.
            imm.hideSoftInputFromWindow(requireView().findViewById<TextInputEditText>(ViewIds.codeInput).windowToken, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        showKeyboard()

        // A login still in progress keeps its loading state.
        if (loading) {
            return
        }
        requireView().findViewById<ImageView>(ViewIds.icon).setVisibility(View.VISIBLE)
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.GONE)
        // Re-derives the button state from the current text, because the watcher fires only on
        // edits. For example, six restored characters re-enable submit without any typing.
        requireView().findViewById<FilledButton>(ViewIds.submitButton).setEnabled(requireView().findViewById<TextInputEditText>(ViewIds.codeInput).getText()?.length == 6)
    }

    /**
     * The animate flag only chooses whether the error dialog is shown. Loading is always cleared
     * and the keyboard reopened, so the user can retype.
     */
    fun showError(animate: Boolean) {
        if(animate) {
            SimpleMessageDialogFragment.newInstanceWithResId(R.string.totp_error).show(parentFragmentManager, "TOTP_INFO_DIALOG_FRAGMENT")
        }
        setLoading(false)
        showKeyboard()
    }

    fun setLoading(isLoading: Boolean) {
        if(isLoading){
            requireView().findViewById<ImageView>(ViewIds.icon).setVisibility(View.GONE)
            requireView().findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<ImageView>(ViewIds.icon).setVisibility(View.VISIBLE)
            requireView().findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.GONE)
        }

        // Disabling both the button and the input while loading blocks a second submit by click,
        // by the Done key or by editing.
        requireView().findViewById<FilledButton>(ViewIds.submitButton).setEnabled(!isLoading)
        requireView().findViewById<TextInputEditText>(ViewIds.codeInput).setEnabled(!isLoading)
        // The flag is stored only after the views are updated, and onStart and isLoading read it.
        loading = isLoading
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
