/*
 * A dialog saying no browser is available, offering to open Chrome's Play Store listing or to
 * defer. It reuses the generic alert layout, hiding the horizontal button row in favour of the
 * vertical one. Callers chain setPositiveAction and setNegativeAction on the newInstance result
 * before showing it. Each button dismisses first and then runs its action. The actions live only
 * in fields, so a system-recreated instance falls back to the empty defaults.
 */
package com.alvavan.android.ptp.helpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.config.AlertDialogStyler
import app.util.BrowserLinks
import com.alvavan.globalstockandrewards.R

class BrowserDialogFragment : DialogFragment() {

    private lateinit var titleTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var positiveActionButton: AppCompatButton
    private lateinit var negativeActionButton: AppCompatButton

    /**
     * No-op defaults let both buttons work when the caller sets no action.
     */
    private var positiveAction: () -> Unit = {}
    private var negativeAction: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.alert_dialog, container, false)

        titleTextView = view.findViewById(R.id.alertDialogTitle)
        messageTextView = view.findViewById(R.id.alertDialogMessage)

        positiveActionButton = view.findViewById(R.id.alertDialogVerticalPositiveButton)
        negativeActionButton = view.findViewById(R.id.alertDialogVerticalNegativeButton)
        val horizontalButtonsContainer = view.findViewById<ConstraintLayout>(R.id.alertDialogHorizontalButtonsContainer)
        val verticalButtonsContainer = view.findViewById<ConstraintLayout>(R.id.alertDialogVerticalButtonsContainer)

        // Only the vertical container is shown, so only the vertical buttons looked up above are
        // visible.
        horizontalButtonsContainer.visibility = View.GONE
        verticalButtonsContainer.visibility = View.VISIBLE

        with(AlertDialogStyler) {
            styleDialogText(view)
            styleVerticalButtons(view)
        }

        titleTextView.text = getString(R.string.error_browser_unavailable_title)
        messageTextView.text = getString(R.string.error_browser_unavailable_message)
        positiveActionButton.text = getString(R.string.app_upgrade_alert_action_open_play_store)
        negativeActionButton.text = getString(R.string.button_later)

        positiveActionButton.setOnClickListener {
            // Hands this fragment and Chrome's package name to the shared Play Store helper, then
            // dismisses and runs the caller's action last.
            BrowserLinks.openPlayStore(this, "com.android.chrome")
            dismiss()
            positiveAction()
        }

        negativeActionButton.setOnClickListener {
            dismiss()
            negativeAction()
        }

        return view
    }

    /**
     * Returns this for chaining, e.g. newInstance().setPositiveAction { ... }.setNegativeAction {
     * ... }.
     */
    fun setPositiveAction(action: () -> Unit): BrowserDialogFragment {
        positiveAction = action
        return this
    }

    fun setNegativeAction(action: () -> Unit): BrowserDialogFragment {
        negativeAction = action
        return this
    }

    companion object {
        /**
         * Sets no arguments; all configuration comes from the setters.
         */
        fun newInstance(): BrowserDialogFragment {
            return BrowserDialogFragment()
        }
    }
}
