/*
 * Shows a bottom sheet with two buttons that send the user to a web page, one to recover an
 * account number and one to reset a password. onCreateView inflates the layout, gives both buttons
 * the primary typeface and the brand's interactive colour, and wires their clicks. For partner
 * brands it also swaps in different labels. Each click logs an analytics event, sets a flag on the
 * host activity's intent, picks a URL by brand, and opens it through BrowserLinks.
 */
package com.alvavan.android.ptp.login

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import analytics.Analytics
import app.config.BrandUtil
import app.ui.ids.ViewIds
import app.util.BrandUrls
import app.util.BrowserLinks
import app.util.FontManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.alvavan.android.ptp.branding.BrandColor
import com.alvavan.android.ptp.branding.BrandUrl
import com.alvavan.globalstockandrewards.R

class LoginHelpBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.login_help_sign_in, container, false)

        // Both buttons get the same font and colour, so only their click handlers and labels
        // differ.
        root.findViewById<Button>(ViewIds.accountNumberButton).run {
            typeface = FontManager.primaryTypeface
            setTextColor(BrandColor.lightBackgroundInteractiveColor.resolveColor())
            setOnClickListener(this@LoginHelpBottomSheetDialogFragment::onAccountNumberClick)
        }
        root.findViewById<Button>(ViewIds.passwordButton).run {
            typeface = FontManager.primaryTypeface
            setTextColor(BrandColor.lightBackgroundInteractiveColor.resolveColor())
            setOnClickListener(this@LoginHelpBottomSheetDialogFragment::onPasswordClick)
        }

        // Labels are set after styling, and only for partner brands, so other brands keep the text
        // from the layout.
        root.setButtonLabels()

        return root
    }

    /**
     * Written as an extension on the inflated root so findViewById searches that view, while
     * getString still resolves through the fragment.
     */
    private fun View.setButtonLabels() {
        if (BrandUtil.isPartnerBrand()) {
            findViewById<Button>(ViewIds.accountNumberButton).text = getString(R.string.ms_forgot_user_name)
            findViewById<Button>(ViewIds.passwordButton).text = getString(R.string.ms_forgot_password)
        }
    }

    /**
     * The unused View parameter gives the method the signature that the method reference passed to
     * setOnClickListener needs.
     */
    private fun onAccountNumberClick(view: View) {
        openRetrieveAccountNumber()
    }

    private fun onPasswordClick(view: View) {
        openResetPassword()
    }

    /**
     * The analytics event is sent before the activity check, so it is recorded even when the
     * fragment is detached and no page opens.
     */
    private fun openRetrieveAccountNumber() {
        Analytics.trackEventWithoutLabel(context, "Retrieve Credentials", "Account Number")

        // Copying the nullable activity getter into a local lets the null check smart-cast it and
        // reads it only once.
        val activity = activity

        if (activity != null) {
            // The flag goes on the host activity's own intent, not on the browser launch, so it
            // stays with that activity after the browser opens.
            activity.intent.putExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", true)

            // Partner brands parse a configured URL string, while other brands ask BrandUrls,
            // which takes the activity as an argument.
            val retrieveAccountUrl = if (BrandUtil.isPartnerBrand()) {
                Uri.parse(BrandUrl.retrieveAccountNumber.url)
            } else {
                BrandUrls.getAccountNumberUrl(activity)
            }

            BrowserLinks.openUrl(activity, retrieveAccountUrl)
        }
    }

    /**
     * Mirrors openRetrieveAccountNumber and differs only in the event label and the URL source.
     */
    private fun openResetPassword() {
        Analytics.trackEventWithoutLabel(context, "Retrieve Credentials", "Password")

        val activity = activity

        if (activity != null) {
            activity.intent.putExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", true)

            val resetPasswordUrl = if (BrandUtil.isPartnerBrand()) {
                Uri.parse(BrandUrl.resetPassword.url)
            } else {
                BrandUrls.getResetPasswordUrl(activity)
            }

            BrowserLinks.openUrl(activity, resetPasswordUrl)
        }
    }
}
