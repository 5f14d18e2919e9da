/*
 * Builds a plain AlertDialog showing a string-resource message with an optional title. When
 * cancelable it has an OK button; otherwise it has no buttons and refuses cancellation. Settings
 * arrive through the setters or the two factories, are written out in onSaveInstanceState and are
 * read back at the top of onCreateDialog, so a recreated fragment rebuilds the same dialog.
 */
package com.alvavan.android.ptp.helpers

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alvavan.globalstockandrewards.R

class SimpleMessageDialogFragment : DialogFragment() {

    /**
     * Shown when no message resource has been set.
     */
    private var messageResId = R.string.login_error_internal_error
    private var title: String? = null
    /**
     * Settings live in fields, not arguments; onSaveInstanceState keeps them for a recreated fragment.
     */
    private var cancelable = true

    /**
     * No buttons are added. The title, if set, stands above the resource message.
     */
    private fun buildNonCancelableDialog(context: Context): Dialog {
        val dialogBuilder = AlertDialog.Builder(context)

        dialogBuilder.setCancelable(false)
        dialogBuilder.setMessage(messageResId)
        title?.let {
            dialogBuilder.setTitle(it)
        }

        return dialogBuilder.create()
    }

    /**
     * Chosen whenever cancelable is true; the OK button dismisses the fragment.
     */
    private fun buildOkDialog(context: Context): Dialog {
        return AlertDialog.Builder(context)
            .setPositiveButton(R.string.button_ok) { _, _ -> dismiss() }
            .setMessage(messageResId)
            .setTitle(title)
            .create()
    }

    fun setDialogCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
        // Updates both the saved field and DialogFragment's own flag, which governs back and
        // outside-touch cancellation.
        isCancelable = cancelable
    }

    fun setMessageResId(messageResId: Int) {
        this.messageResId = messageResId
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("MESSAGE_RES_ID", messageResId)
        // The title is stored under "MESSAGE", and onCreateDialog reads that same key; the two
        // must stay matched.
        outState.putString("MESSAGE", title)
        outState.putBoolean("CANCELABLE", cancelable)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        savedInstanceState?.let {
            // Current values serve as defaults, but the title has none, so a missing key yields
            // null.
            messageResId = it.getInt("MESSAGE_RES_ID", messageResId)
            title = it.getString("MESSAGE")
            cancelable = it.getBoolean("CANCELABLE", cancelable)
        }
        // The returns inside run leave onCreateDialog directly. With no activity, the base dialog
        // is returned without any of these settings.
        return activity?.run {
            if (!cancelable) {
                return buildNonCancelableDialog(this)
            }
            return buildOkDialog(this)
        }
            ?: super.onCreateDialog(savedInstanceState)
    }

    companion object {
        /**
         * Leaves cancelable true and the title null, giving an untitled dialog with an OK button.
         */
        fun newInstanceWithResId(messageResId: Int): SimpleMessageDialogFragment {
            val fragment = SimpleMessageDialogFragment()

            fragment.setMessageResId(messageResId)

            return fragment
        }

        /**
         * With cancelable false, the result has no buttons and cannot be cancelled by the user, so
         * closing it is up to code calling dismiss.
         */
        fun newInstanceWithMessage(title: String, messageResId: Int, cancelable: Boolean): SimpleMessageDialogFragment {
            val fragment = SimpleMessageDialogFragment()
            fragment.setDialogCancelable(cancelable)
            fragment.setTitle(title)
            fragment.setMessageResId(messageResId)
            return fragment
        }
    }
}
