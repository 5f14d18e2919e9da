/*
 * A fingerprint prompt dialog whose title and message are chosen once, in onCreateView, from the
 * "type" argument. The icon and action line always start in the idle state. Callers then switch
 * between the idle, error and success states. All of these methods write to lateinit views bound
 * in onCreateView, so they must only run after the view exists. The cancel button and any back or
 * outside cancellation both reach onCancel, which tells the registered listener. retainInstance
 * keeps this instance, and so its listener, across configuration changes.
 */
package com.alvavan.android.ptp.fingerprint

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import app.biometric.FingerprintScanListener
import app.config.AlertDialogStyler
import app.util.FontManager
import com.alvavan.android.ptp.branding.BrandColor
import com.alvavan.globalstockandrewards.R

class FingerprintScanDialogFragment : DialogFragment() {

    private lateinit var titleTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var actionTextView: TextView
    private lateinit var fingerprintImageView: ImageView
    /**
     * Kept in a field rather than in arguments, so it outlives a configuration change only because
     * retainInstance is set in onCreate.
     */
    private var cancelCallback: FingerprintScanListener? = null

    /**
     * Calling this or the other state setters before onCreateView throws
     * UninitializedPropertyAccessException, since the views are still unbound.
     */
    fun showErrorState() {
        fingerprintImageView.setImageResource(R.drawable.ic_error_black_36dp)
        // The tint stays on the image view until another state setter replaces it; showIdleState
        // resets it to black.
        fingerprintImageView.setColorFilter(BrandColor.dangerBaseColor.resolveColor())
        actionTextView.text = getString(R.string.fingerprint_scan_not_recognized)
        actionTextView.setTextColor(BrandColor.dangerBaseColor.resolveColor())
    }

    fun showSuccessState() {
        fingerprintImageView.setImageResource(R.drawable.ic_check_circle_black_36dp)
        fingerprintImageView.setColorFilter(BrandColor.successBaseColor.resolveColor())
        actionTextView.text = getString(R.string.fingerprint_scan_recognized)
        actionTextView.setTextColor(BrandColor.successBaseColor.resolveColor())
    }

    fun showIdleState() {
        fingerprintImageView.setImageResource(R.drawable.ic_fingerprint_black_24dp)
        fingerprintImageView.setColorFilter(Color.BLACK)
        actionTextView.text = getString(R.string.fingerprint_scan_touch_sensor)
        actionTextView.setTextColor(Color.BLACK)
    }

    /**
     * Passing null clears the listener. It is read only in onCancel, so a plain dismiss() never
     * reaches it.
     */
    fun setCancelCallback(callback: FingerprintScanListener?) {
        this.cancelCallback = callback
    }

    /**
     * Each of the five text setters changes only the title and message, leaving the icon and
     * action line to the state setters.
     */
    fun showPasswordChangedText() {
        titleTextView.text = getString(R.string.fingerprint_scan_confirm_fingerprint)
        messageTextView.text = getString(R.string.fingerprint_scan_password_changed)
    }

    fun showTransactionCompleteText() {
        titleTextView.text = getString(R.string.fingerprint_scan_complete_transaction_title_text)
        messageTextView.text = getString(R.string.fingerprint_scan_complete_transaction_detail_text)
    }

    fun showEnrollmentText() {
        titleTextView.text = getString(R.string.fingerprint_scan_fingerprint_access_title_text)
        messageTextView.text = getString(R.string.fingerprint_scan_sign_in_detail_text)
    }

    fun showRenewTokenText() {
        titleTextView.text = getString(R.string.fingerprint_renew_refresh_token_title)
        messageTextView.text = getString(R.string.fingerprint_renew_refresh_token_message)
    }

    fun showSignInText() {
        titleTextView.text = getString(R.string.fingerprint_scan_signin_title)
        messageTextView.text = getString(R.string.fingerprint_scan_signin_message)
    }

    override fun onCancel(dialog: DialogInterface) {
        // Runs before the base handling, so the listener hears of the cancel first.
        cancelCallback?.onScanCancelled()

        super.onCancel(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the same instance, including cancelCallback, when the activity is recreated.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_fingerprint_scan, container, false)

        titleTextView = rootView.findViewById(R.id.alertDialogTitle)
        messageTextView = rootView.findViewById(R.id.alertDialogMessage)
        actionTextView = rootView.findViewById(R.id.fingerprint_scan_action_message)
        fingerprintImageView = rootView.findViewById(R.id.fingerprint_scan_icon)

        AlertDialogStyler.styleDialogText(rootView)

        with(actionTextView) {
            // Set after the shared styling call, so this typeface wins if the styler also sets one
            // on this view.
            typeface = FontManager.secondaryTypeface
        }

        val cancelButton = rootView.findViewById<AppCompatButton>(R.id.fingerprint_scan_cancel_button)
        with(cancelButton) {
            typeface = FontManager.primaryTypeface
            setTextColor(BrandColor.lightBackgroundInteractiveColor.resolveColor())
            setOnClickListener {
                // cancel() rather than dismiss(), so onCancel fires and the listener is told. The
                // dialog is null if the fragment is not shown as a dialog.
                dialog?.cancel()
            }
        }

        // Expected to be a ScanType name. For example, "SIGN_IN" selects the sign-in text, while a
        // missing bundle or an unknown string falls through to the enrollment text.
        val type = arguments?.getString("type")

        when(type) {
            ScanType.ENROLLMENT.name -> showEnrollmentText()
            ScanType.SIGN_IN.name -> showSignInText()
            ScanType.SUBMIT_TRANSACTION.name -> showTransactionCompleteText()
            ScanType.CHANGE_PASSWORD.name -> showPasswordChangedText()
            ScanType.RENEW_REFRESH_TOKEN.name -> showRenewTokenText()
            else -> showEnrollmentText()
        }

        // Each new view starts idle, so any earlier error or success display is not carried into a
        // recreated view.
        showIdleState()

        return rootView
    }

    /**
     * Matched by name as a string against the "type" argument, so renaming a constant changes
     * which argument values select it.
     */
    enum class ScanType {
        ENROLLMENT,
        SIGN_IN,
        SUBMIT_TRANSACTION,
        CHANGE_PASSWORD,
        RENEW_REFRESH_TOKEN
    }
}
