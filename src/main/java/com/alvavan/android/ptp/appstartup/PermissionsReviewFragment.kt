/*
 * Builds the permissions review screen and passes its button presses to the host
 * PermissionsReviewActivity: one asks for the location permission and one skips to login. A third
 * button opens a privacy page, and both its label and its target are chosen from BrandUtil checks.
 * The host is cast in onCreateView, so every handler assumes the view already exists.
 */
package com.alvavan.android.ptp.appstartup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.config.BrandUtil
import app.ui.ids.ViewIds
import app.util.BrandUrls
import app.util.BrowserLinks
import app.util.FontManager
import com.alvavan.android.ptp.branding.BrandColor
import com.alvavan.android.ptp.branding.BrandUrl
import com.alvavan.android.ptp.branding.FilledButton
import com.alvavan.android.ptp.branding.PolicyLink
import com.alvavan.globalstockandrewards.R

/**
 * Shows the permissions review, letting the user grant the location permission
 * or skip to the login screen.
 */
class PermissionsReviewFragment : Fragment() {

    /**
     * Assigned from the host in onCreateView; the cast throws if the host is not
     * PermissionsReviewActivity.
     */
    private lateinit var reviewActivity: PermissionsReviewActivity

    /**
     * The view parameter is there only so that this method matches View.OnClickListener as a
     * method reference.
     */
    private fun requestPermission(view: View) {
        reviewActivity.requestLocationPermission()
    }

    private fun skipToLogin(view: View) {
        reviewActivity.proceedToLogin()
    }

    private fun openPrivacyNotice(view: View) {
        openPrivacyPolicy()
    }

    /**
     * Opens the privacy policy link for the current brand.
     */
    private fun openPrivacyPolicy() {
        // The root-check brand opens a fixed policy link string. Every other brand, the
        // terms-review brand included, resolves its privacy-and-security URL through BrandUrls,
        // even though that brand gets its own label.
        if (BrandUtil.isRootCheckBrand()) {
            BrowserLinks.openUrlString(reviewActivity, PolicyLink.privacyNotice.url)
        } else {
            val privacyAndSecurityUrl = BrandUrls.getBrandUrl(reviewActivity, BrandUrl.privacyAndSecurity)
            BrowserLinks.openUrl(reviewActivity, privacyAndSecurityUrl)
        }
    }

    /**
     * Returns the label of the privacy link for the current brand.
     */
    private fun getPrivacyLabel(): CharSequence {
        // Branches are tested in order, so a brand that passes both checks gets the terms-review
        // label.
        return when {
            BrandUtil.isTermsReviewBrand() -> getText(R.string.global_stock_terms_and_conditions_data_privacy_notice)
            BrandUtil.isRootCheckBrand() -> getText(R.string.ms_stockplan_privacy_policy)
            else -> getText(R.string.login_privacyPolicy)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_permissions_review, container, false).apply {
            reviewActivity = (activity as PermissionsReviewActivity)

            // set typeface for some of the texts
            this.findViewById<TextView>(ViewIds.reviewTitle).typeface =
                FontManager.secondaryTypeface
            this.findViewById<FilledButton>(ViewIds.requestPermissionButton).setButtonType(
                FilledButton.ButtonType.PRIMARY)
            this.findViewById<FilledButton>(ViewIds.requestPermissionButton).setOnClickListener(::requestPermission)

            this.findViewById<Button>(ViewIds.skipButton).typeface =
                FontManager.secondaryTypeface
            this.findViewById<Button>(ViewIds.skipButton).setTextColor(
                BrandColor.lightBackgroundInteractiveColor.resolveColor()
            )
            this.findViewById<Button>(ViewIds.skipButton).setOnClickListener(::skipToLogin)
            // The app name fills the placeholder in the title string; this sets the same
            // reviewTitle view that was given its typeface above.
            this.findViewById<TextView>(ViewIds.reviewTitle).text =
                getString(R.string.permissions_review_sdk_29_and_after, getString(R.string.app_name))

            this.findViewById<Button>(ViewIds.privacyButton).text = getPrivacyLabel()
            // The lambda passes the clicked view on to openPrivacyNotice, which ignores it and
            // opens the brand's policy link.
            this.findViewById<Button>(ViewIds.privacyButton).setOnClickListener { view -> openPrivacyNotice(view) }
        }
    }
}
