/*
 * Shows a dialog that asks for a password and reports the button pressed, plus the typed text, to
 * a Listener. onCreateDialog builds the view from the fragment arguments. Both buttons route
 * through deliverResult and then dismiss the dialog. setListener must be called before a button is
 * pressed, because a null listener drops the result.
 */
package com.alvavan.android.ptp.rnmodule.alertwithpassword

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import app.config.AlertDialogStyler
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alvavan.globalstockandrewards.R

class AlertWithPasswordFragment : DialogFragment() {

    /**
     * This is a plain field, not part of the arguments, so a new instance of the fragment needs
     * setListener again.
     */
    private var listener: Listener? = null

    public val viewCache = mutableMapOf<Int, View>()

    private fun onPositiveClicked(it: TextInputEditText) {
        // The password is read at click time, not when the dialog is built.
        deliverResult(DialogInterface.BUTTON_POSITIVE, it.text.toString())
        dismiss()
    }

    private fun onNegativeClicked() {
        // An empty string is passed because no password applies.
        deliverResult(DialogInterface.BUTTON_NEGATIVE, "")
        dismiss()
    }

    private fun deliverResult(code: Int, value: String) {
        listener?.onResult(code, value)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached, so the dialog can only be built while
        // the fragment is attached.
        val activity: Activity = activity!!
        val inflater: LayoutInflater = activity.layoutInflater
        val builder = AlertDialog.Builder(activity)
        // The parent is null because the dialog supplies the container through setView.
        val view = inflater.inflate(R.layout.dialog_with_password, null)
        builder.setView(view)

        val titleTextView: TextView = view.findViewById(R.id.alertDialogTitle)
        val messageTextView: TextView = view.findViewById(R.id.alertDialogMessage)
        val edNewPasswordLayout: TextInputLayout = view.findViewById(R.id.enter_password_dialog_text_input_layout)
        val edNewPassword: TextInputEditText = view.findViewById(R.id.enter_password_dialog_password)
        val positiveButton: AppCompatButton = view.findViewById(R.id.alertDialogHorizontalPositiveButton)
        val negativeButton: AppCompatButton = view.findViewById(R.id.alertDialogHorizontalNegativeButton)

        AlertDialogStyler.styleDialogText(view)
        AlertDialogStyler.styleHorizontalButtons(view)
        edNewPassword.typeface = app.util.FontManager.secondaryTypeface

        // Each part is set only when its key is present. With no arguments, the layout defaults
        // remain and neither button gets a click listener.
        arguments?.let { it ->
            if (it.containsKey("title")) {
                titleTextView.text = it.getString("title")
            }

            // The click handler is attached only together with a label, so without button_positive
            // the positive button reports nothing.
            if (it.containsKey("button_positive")) {
                positiveButton.text = it.getString("button_positive")
                positiveButton.setOnClickListener {
                    onPositiveClicked(edNewPassword)
                }
            }

            if (it.containsKey("button_negative")) {
                negativeButton.text = it.getString("button_negative")
                // Only this key makes the negative button visible. Without it, the button keeps
                // the visibility set in the layout.
                negativeButton.visibility = View.VISIBLE
                negativeButton.setOnClickListener {
                    onNegativeClicked()
                }
            }

            if (it.containsKey("message")) {
                messageTextView.text = it.getString("message")
            }

            if (it.containsKey("password_hint")) {
                edNewPasswordLayout.hint = it.getString("password_hint")
            }
        }

        val dialog: AlertDialog = builder.create()
        // Asks for the soft keyboard to appear with the window, so the password can be typed at
        // once.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return dialog
    }

    // resultCode is -1 for the positive button and -2 for the negative one
    interface Listener {
        /**
         * password holds the field text for the positive button and is always empty for the
         * negative one.
         */
        fun onResult(resultCode: Int, password: String)
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * The cache is cleared after super, so its entries are not held once the dialog's view is
     * destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }
}
