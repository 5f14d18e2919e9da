/*
 * Builds a login-screen alert dialog whose texts, button labels, layout and click actions come
 * from one AlertType. The type and optional custom texts are set before display and saved in
 * onSaveInstanceState, so a recreated fragment restores them. onCreateView inflates the layout,
 * looks up the views, gives every button a plain dismiss, then calls applyAlertType to override
 * per type. A global layout listener then moves the buttons to a vertical stack if the horizontal
 * pair is too wide, carrying their labels and actions over.
 */
package com.alvavan.android.ptp.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.util.BrowserLinks
import app.util.Logger
import com.alvavan.android.ptp.branding.BrandUrl
import com.alvavan.globalstockandrewards.R
import app.config.AlertDialogStyler

/**
 * An alert dialog for the login screen.
 */
class LoginAlertDialogFragment : DialogFragment() {

    companion object {
        /**
         * Lets Java callers write LoginAlertDialogFragment.create(type) without going through the
         * Companion instance.
         */
        @JvmStatic
        fun create(alertType: AlertType): LoginAlertDialogFragment =
            LoginAlertDialogFragment().apply {
                // Stored in a plain field rather than the arguments Bundle and read once in
                // onCreateView; onSaveInstanceState keeps it, with the custom texts, for a
                // recreated fragment.
                this.alertType = alertType
            }
    }

    /**
     * The eight views below are lateinit and assigned in onCreateView, so applyAlertType, the
     * layout listener and the button handlers must only run after that assignment.
     */
    private lateinit var titleTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var horizontalPositiveActionButton: AppCompatButton
    private lateinit var horizontalNegativeActionButton: AppCompatButton
    private lateinit var verticalPositiveActionButton: AppCompatButton
    private lateinit var verticalNegativeActionButton: AppCompatButton
    /**
     * Only one of the two button containers is meant to be visible; showVerticalButtons hides the
     * horizontal one and shows the vertical one.
     */
    private lateinit var horizontalButtonsContainer: ConstraintLayout
    private lateinit var verticalButtonsContainer: ConstraintLayout

    /**
     * Read only by the CUSTOM_ERROR and CONTACT_SUPPORT branches; a null falls back to the generic
     * title or message string.
     */
    private var customTitle: String? = null
    private var customMessage: String? = null
    /**
     * Invoked by CUSTOM_ERROR through the dialog's dismiss listener and by
     * MSO_BIOMETRIC_ERROR_USE_USERNAME through its positive button; other types ignore it. It is
     * not part of the saved state.
     */
    private var onDismissAction: (() -> Unit)? = null
    /**
     * Share of the dialog's measured width the two horizontal buttons may fill before the layout
     * listener switches to vertical buttons.
     */
    private val widthRatio = 0.9

    /**
     * GENERIC_ERROR is what the dialog shows when create was not given another type.
     */
    private var alertType = AlertType.GENERIC_ERROR

    /**
     * Each constant has exactly one branch in applyAlertType; a new constant needs a branch there
     * or the when stops compiling, since it is used as an exhaustive statement over an enum.
     */
    enum class AlertType {
        APP_UPGRADE,
        BIOMETRIC_AUTHENTICATION_DISABLED,
        BIOMETRIC_DATA_INVALID,
        CONTACT_SUPPORT,
        CUSTOM_ERROR,
        CUSTOM_TABS_NOT_AVAILABLE,
        FAILED_TO_RETRIEVE_ACCOUNT_DETAILS,
        FINGERPRINTS_ALL_REMOVED,
        FINGERPRINTS_CHANGED,
        FINGERPRINT_FAILURE_USE_CREDENTIALS,
        FINGERPRINT_GENERIC_ERROR,
        GENERIC_ERROR,
        GENERIC_MESSAGE_WITH_APP_NAME,
        LOCKED_ACCOUNT,
        MSO_BIOMETRIC_ACCOUNT_LOCKED,
        MSO_BIOMETRIC_ACCOUNT_UNAVAILABLE,
        MSO_BIOMETRIC_ERROR_TRY_AGAIN_OR_USERNAME,
        MSO_BIOMETRIC_ERROR_USE_USERNAME,
        NETWORK_ERROR,
        NO_FINGERPRINTS_ENROLLED,
        OFAC_COUNTRY_INVALID,
        BOT_DETECTED,
        UNSECURE_CONNECTION
    }

    /**
     * Passed to BrowserLinks.openPlayStore by the APP_UPGRADE positive button.
     */
    private val appPackageName = "com.alvavan.globalstockandrewards"

    /**
     * Has to be set before onCreateView runs, because CUSTOM_ERROR only registers the dismiss
     * listener if this is non-null at that point.
     */
    fun setOnDismissAction(action: () -> Unit) {
        onDismissAction = action
    }

    /**
     * Like setCustomTitle, only takes effect if called before onCreateView, and a restored saved
     * state overwrites it.
     */
    fun setCustomMessage(message: String?) {
        this.customMessage = message
    }

    fun setCustomTitle(title: String?) {
        customTitle = title
    }

    /**
     * Order matters here: saved state is restored first, then views are bound, then default
     * dismiss listeners are set, and only then does applyAlertType replace texts and listeners for
     * the chosen type.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.alert_dialog, container, false)
        savedInstanceState?.let {
            // The cast relies on the ALERT_TYPE key that onSaveInstanceState always writes; a
            // bundle without it would make the cast to the non-null AlertType fail.
            alertType = it.getSerializable("ALERT_TYPE") as AlertType
            customTitle = it.getString("CUSTOM_TITLE")
            customMessage = it.getString("CUSTOM_MESSAGE")
        }

        view.run {
            titleTextView = findViewById(R.id.alertDialogTitle)
            messageTextView = findViewById(R.id.alertDialogMessage)
            horizontalButtonsContainer = findViewById(R.id.alertDialogHorizontalButtonsContainer)
            verticalButtonsContainer = findViewById(R.id.alertDialogVerticalButtonsContainer)
            horizontalPositiveActionButton = findViewById(R.id.alertDialogHorizontalPositiveButton)
            horizontalNegativeActionButton = findViewById(R.id.alertDialogHorizontalNegativeButton)
            verticalPositiveActionButton = findViewById(R.id.alertDialogVerticalPositiveButton)
            verticalNegativeActionButton = findViewById(R.id.alertDialogVerticalNegativeButton)
            // This is the fragment's isCancelable, not a view property, set to true here so
            // APP_UPGRADE and UNSECURE_CONNECTION can turn it off afterwards in applyAlertType.
            isCancelable = true

            AlertDialogStyler.styleDialogText(this)
            AlertDialogStyler.styleHorizontalButtons(this)
            AlertDialogStyler.styleVerticalButtons(this)

            // Every button starts out just dismissing; branches in applyAlertType that need
            // another action replace these listeners.
            horizontalPositiveActionButton.setOnClickListener { dismiss() }
            horizontalNegativeActionButton.setOnClickListener { dismiss() }
            verticalPositiveActionButton.setOnClickListener { dismiss() }
            verticalNegativeActionButton.setOnClickListener { dismiss() }

            applyAlertType()
            addButtonLayoutListener(view)
        }

        return view
    }

    // Switches to the vertical button layout when the horizontal buttons don't fit
    private fun addButtonLayoutListener(view: View) {
        // The listener is never removed, so it runs on every layout pass, but once the switch
        // hides the horizontal container the visibility check stops further changes. Example:
        // dialog width 1000 px gives a limit of 900; buttons of 480 and 450 px sum to 930, so the
        // vertical buttons are used.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            if (horizontalButtonsContainer.visibility == View.VISIBLE) {
                val totalHorizontalButtonsWidth = horizontalNegativeActionButton.measuredWidth +
                        horizontalPositiveActionButton.measuredWidth

                if (totalHorizontalButtonsWidth > view.measuredWidth * widthRatio) {
                    showVerticalButtons()

                    verticalPositiveActionButton.text = horizontalPositiveActionButton.text
                    verticalPositiveActionButton.visibility = horizontalPositiveActionButton.visibility
                    // Delegates to the horizontal button's listener through callOnClick, so
                    // per-type actions set on the horizontal buttons in applyAlertType still run
                    // from the vertical stack.
                    verticalPositiveActionButton.setOnClickListener { horizontalPositiveActionButton.callOnClick() }

                    verticalNegativeActionButton.text = horizontalNegativeActionButton.text
                    verticalNegativeActionButton.visibility = horizontalNegativeActionButton.visibility
                    verticalNegativeActionButton.setOnClickListener { horizontalNegativeActionButton.callOnClick() }
                }
            }
        }
    }

    /**
     * Opens the system security settings without dismissing the dialog, so it stays shown when the
     * user returns.
     */
    private fun openSecuritySettings() {
        startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }

    /**
     * ActivityNotFoundException is what startActivity throws when nothing can open the URL; it is
     * only logged, and the dialog is dismissed in either case.
     */
    private fun openSupportUrl() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BrandUrl.support.url)))
        } catch (invalidUrl: ActivityNotFoundException) {
            Logger.logException("Invalid Support URL", invalidUrl)
        }
        dismiss()
    }

    /**
     * Sets the generic title, message and OK/Cancel labels first, so any branch that leaves a view
     * alone keeps these defaults.
     */
    private fun applyAlertType() {
        titleTextView.text = getString(R.string.login_failureGenericError)
        messageTextView.text = getString(R.string.error_generic)

        horizontalPositiveActionButton.run {
            setText(R.string.button_ok)
        }
        horizontalNegativeActionButton.run {
            setText(R.string.login_cancel)
        }

        when (alertType) {
            AlertType.CUSTOM_ERROR -> {
                titleTextView.text = customTitle ?: getString(R.string.login_failureGenericError)
                messageTextView.text = customMessage ?: getString(R.string.error_generic)
                // The wrapper reads onDismissAction again when the dialog is dismissed, so it
                // fires on any dismissal: button press, back press or touch outside.
                onDismissAction?.let { dialog?.setOnDismissListener { onDismissAction?.invoke() } }
            }
            AlertType.NETWORK_ERROR -> {
                titleTextView.text = getString(R.string.login_failureNetworkError)
                messageTextView.text = getString(R.string.error_network)
            }
            // Uses the custom texts like CUSTOM_ERROR but shows them with the vertical
            // support-page and cancel buttons via showVerticalError.
            AlertType.CONTACT_SUPPORT -> {
                val title = customTitle ?: getString(R.string.login_failureGenericError)
                val message = customMessage ?: getString(R.string.error_generic)
                showVerticalError(title, message)
            }
            AlertType.BIOMETRIC_AUTHENTICATION_DISABLED -> {
                titleTextView.text = getString(R.string.fingerprint_error_disabled_title)
                messageTextView.text = getString(R.string.fingerprint_error_disabled_use_password)
            }
            AlertType.BIOMETRIC_DATA_INVALID -> {
                titleTextView.text = getString(R.string.fingerprint_signin_auth_credentials_invalid_title)
                messageTextView.text = getString(R.string.fingerprint_signin_auth_credentials_invalid_message)
            }
            AlertType.APP_UPGRADE -> {
                // The user can't back out of this dialog; the positive button opens the store
                // listing without dismissing, so the dialog is still shown on return.
                isCancelable = false

                // Here the app name goes in through real string formatting, whereas other branches
                // substitute it with a literal replace of "%1s".
                titleTextView.text =
                    getString(R.string.app_upgrade_alert_title_update_APP_NAME, getString(R.string.app_name))
                messageTextView.text =
                    getString(R.string.app_upgrade_alert_message_app_not_supported, getString(R.string.app_name))
                horizontalPositiveActionButton.setText(R.string.app_upgrade_alert_action_open_play_store)
                horizontalPositiveActionButton.setOnClickListener {
                    BrowserLinks.openPlayStore(this, appPackageName)
                }
            }
            // Keeps the default title and sets the same generic message the defaults already used.
            AlertType.GENERIC_ERROR -> {
                messageTextView.text = getString(R.string.error_generic)
            }
            AlertType.GENERIC_MESSAGE_WITH_APP_NAME -> {
                val message = getString(R.string.login_error_generic_message)
                // A literal text swap, not formatting: only the exact characters "%1s" change, so
                // "Thanks for using %1s" becomes "Thanks for using " followed by the app name,
                // while "%1$s" or "%s" would stay as written.
                messageTextView.text = message.replace("%1s", getString(R.string.app_name))
            }
            AlertType.OFAC_COUNTRY_INVALID -> {
                val appName = getString(R.string.app_name)
                titleTextView.text = getString(R.string.ofac_error_title).replace("%1s", appName)
                messageTextView.text = getString(R.string.ofac_error_message).replace("%1s", appName)
                // Makes the negative button visible and turns it into a contact action that opens
                // the support URL from BrandUrl without dismissing the dialog.
                horizontalNegativeActionButton.text = getString(R.string.contact_us)
                horizontalNegativeActionButton.visibility = View.VISIBLE
                horizontalNegativeActionButton.setOnClickListener {
                    BrowserLinks.openUrlString(requireActivity(), BrandUrl.akamaiSupport.url)
                }
            }
            AlertType.BOT_DETECTED -> {
                titleTextView.text = getString(R.string.unable_to_sign_in)
                messageTextView.text = getString(R.string.unable_to_sign_in_contact_us)
                horizontalNegativeActionButton.text = getString(R.string.contact_us)
                horizontalNegativeActionButton.visibility = View.VISIBLE
                horizontalNegativeActionButton.setOnClickListener {
                    BrowserLinks.openUrlString(requireActivity(), BrandUrl.akamaiSupport.url)
                }
            }
            // Hides the horizontal buttons and blocks cancelling, so this branch adds no button to
            // close the dialog.
            AlertType.UNSECURE_CONNECTION -> {
                isCancelable = false

                horizontalButtonsContainer.visibility = View.GONE
                titleTextView.text = getString(R.string.error_ssl_pinning_title)
                messageTextView.text = getString(R.string.error_ssl_pinning_message)
            }
            AlertType.LOCKED_ACCOUNT -> {
                val title = getString(R.string.login_error_locked_account_title)
                val message = getString(R.string.login_error_locked_account)
                showVerticalError(title, message)
            }
            // Text-only branch: both buttons keep the default OK/Cancel labels and plain dismiss.
            AlertType.NO_FINGERPRINTS_ENROLLED -> {
                titleTextView.text = getString(R.string.fingerprint_error_title)
                messageTextView.text = getString(R.string.fingerprint_none_enrolled)
            }
            AlertType.FAILED_TO_RETRIEVE_ACCOUNT_DETAILS -> {
                val title = getString(R.string.login_failureGenericError)
                val message = getString(R.string.login_error_generic_contact_us)
                showVerticalError(title, message)
            }
            // The fingerprint label string is put into the message with the same literal "%1s"
            // replacement before the vertical support layout is shown.
            AlertType.MSO_BIOMETRIC_ACCOUNT_UNAVAILABLE -> {
                val title = getString(R.string.fingerprint_error_title)
                var message = getString(R.string.mso_biometric_account_unavailable)
                message = message.replace("%1s", getString(R.string.fingerprint_label))
                showVerticalError(title, message)
            }
            AlertType.MSO_BIOMETRIC_ERROR_TRY_AGAIN_OR_USERNAME -> {
                titleTextView.text = getString(R.string.fingerprint_error_title)

                var message = getString(R.string.mso_biometric_tryagain_or_username)
                message = message.replace("%1s", getString(R.string.fingerprint_label))
                messageTextView.text = message
            }
            AlertType.MSO_BIOMETRIC_ERROR_USE_USERNAME -> {
                titleTextView.text = getString(R.string.fingerprint_error_title)
                var message = getString(R.string.mso_biometric_use_username)
                message = message.replace("%1s", getString(R.string.fingerprint_label))
                messageTextView.text = message
                // The action runs only from this button; dismissing through the cancel button or a
                // back press does not invoke it.
                horizontalPositiveActionButton.setOnClickListener {
                    dismiss()
                    onDismissAction?.invoke()
                }
            }
            AlertType.MSO_BIOMETRIC_ACCOUNT_LOCKED -> {
                val title = getString(R.string.fingerprint_error_title)
                val message = getString(R.string.mso_biometric_account_locked)
                showVerticalError(title, message)
            }
            AlertType.FINGERPRINT_GENERIC_ERROR -> {
                titleTextView.text = getString(R.string.fingerprint_error_title)
                messageTextView.text = getString(R.string.fingerprint_generic_unknown_issue_error)
            }
            AlertType.FINGERPRINT_FAILURE_USE_CREDENTIALS -> {
                titleTextView.text = getString(R.string.fingerprint_signin_auth_credentials_invalid_title)
                messageTextView.text = getString(R.string.login_error_fingerprint_auth_failure_credentials_suggestion)
            }
            AlertType.FINGERPRINTS_CHANGED -> {
                titleTextView.text = getString(R.string.fingerprint_added_title)
                messageTextView.text = getString(R.string.fingerprint_added_prompt)
            }
            AlertType.FINGERPRINTS_ALL_REMOVED -> {
                // Called before the texts are set so the vertical buttons are shown; the positive
                // button opens security settings and the negative one keeps its dismiss listener.
                showVerticalButtons()

                titleTextView.text = getString(R.string.fingerprint_removed_all_title)
                messageTextView.text = getString(R.string.fingerprint_removed_all_prompt)

                verticalPositiveActionButton.text = getString(R.string.fingerprint_settings_dialog_option_ALL_CAPS)
                verticalPositiveActionButton.setOnClickListener { openSecuritySettings() }
                verticalNegativeActionButton.text = getString(R.string.button_cancel_ALL_CAPS)
            }

            AlertType.CUSTOM_TABS_NOT_AVAILABLE -> {
                showVerticalButtons()

                titleTextView.text = getString(R.string.error_sso_chrome_unavailable_title)
                messageTextView.text = getString(R.string.error_sso_chrome_unavailable_message)
                verticalPositiveActionButton.setText(R.string.app_upgrade_alert_action_open_play_store)
                // Opens the store listing for the given package id; the dialog is not dismissed.
                verticalPositiveActionButton.setOnClickListener {
                    BrowserLinks.openPlayStore(this, "com.android.chrome")
                }
                verticalNegativeActionButton.text = getString(R.string.button_later)
            }
        }
    }

    /**
     * This only changes visibility; button texts and listeners for the vertical pair are set by
     * the caller or by the layout listener.
     */
    private fun showVerticalButtons() {
        horizontalButtonsContainer.visibility = View.GONE
        verticalButtonsContainer.visibility = View.VISIBLE
    }

    /**
     * Shared by five error types: shows the given texts with a vertical "open support page"
     * button, which dismisses after trying the URL, and a cancel button that keeps the default
     * dismiss.
     */
    private fun showVerticalError(title: String, message: String) {
        showVerticalButtons()

        titleTextView.text = title
        messageTextView.text = message
        verticalPositiveActionButton.text = getString(R.string.fingerprint_user_locked_open_support_page)
        verticalPositiveActionButton.setOnClickListener { openSupportUrl() }
        verticalNegativeActionButton.text = getString(R.string.login_cancel)
    }

    /**
     * Saves the type and both custom texts under the keys that onCreateView reads back; a null
     * custom text is stored as null and restored as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("ALERT_TYPE", alertType)
        outState.putString("CUSTOM_TITLE", customTitle)
        outState.putString("CUSTOM_MESSAGE", customMessage)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
