/*
 * Shows the terms-acceptance screen at startup and records acceptance before moving on to login.
 * onCreate fills the message, the terms and privacy buttons and the logo according to the brand
 * flags from BrandUtil. updateAcceptButton runs on every onStart and after state restore, and
 * decides whether the accept button accepts or first opens the terms. For stock-plan brands, the
 * termsViewed flag gates acceptance; the browser callbacks set it and the saved state keeps it
 * across recreation. Accepting writes a marker to PreferenceStore, starts either the permissions
 * review or LoginActivity, and finishes this activity.
 */
package com.alvavan.android.ptp.appstartup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alvavan.android.ptp.branding.BrandUrl
import com.alvavan.android.ptp.branding.FilledButton
import com.alvavan.android.ptp.branding.PolicyLink
import com.alvavan.android.ptp.login.LoginActivity
import com.alvavan.globalstockandrewards.R
import app.config.BrandUtil
import prefs.PreferenceStore
import app.ui.ids.ViewIds
import app.util.BrandUrls
import app.util.BrowserLinks
import app.util.FontManager

class TermsAcceptanceActivity : AppCompatActivity() {

    /**
     * Only the stock-plan terms callbacks and state restore set this; while it is false, the
     * accept button for stock-plan brands opens the terms instead of reaching onAcceptTerms.
     */
    private var termsViewed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_acceptance)
        val textViewConfirmMessage = findViewById<TextView>(ViewIds.textViewConfirmMessage)
        textViewConfirmMessage.typeface = FontManager.secondaryTypeface
        findViewById<TextView>(ViewIds.textViewConfirmMessage).text = infoMessage

        // getText keeps any styling spans from the string resource, which getString would drop.
        val termsAcceptanceMessage: CharSequence = getText(R.string.terms_and_conditions_accept_message)
        findViewById<Button>(ViewIds.termsAndConditionsButton).typeface = FontManager.secondaryTypeface
        findViewById<Button>(ViewIds.termsAndConditionsButton).text = termsAcceptanceMessage
        findViewById<Button>(ViewIds.termsAndConditionsButton).setOnClickListener { showTermsAndConditions() }

        findViewById<Button>(ViewIds.privacyPolicyButton).text = privacyLinkText
        findViewById<Button>(ViewIds.privacyPolicyButton).typeface = FontManager.primaryTypeface
        findViewById<Button>(ViewIds.privacyPolicyButton).setOnClickListener { openPrivacyPolicy() }

        configureLogo()
    }

    private fun openPrivacyPolicy() {
        // A brand matching neither flag gets no action from this button.
        if (BrandUtil.isGlobalStockBrand) {
            BrowserLinks.openUrl(this, BrandUrls.getBrandUrl(this, BrandUrl.privacyAndSecurity))
        } else if (BrandUtil.isStockPlanBrand) {
            BrowserLinks.openUrlString(this, PolicyLink.privacyNotice.url)
        }
    }

    private fun showTermsAndConditions() {
        // Only stock-plan brands track viewing: the first callback marks the terms viewed and the
        // second clears the flag. Other brands open the general conditions and leave termsViewed
        // untouched.
        if (BrandUtil.isStockPlanBrand) {
            // Restrict access to continue without viewing the Terms & Conditions
            BrowserLinks.openUrlStringWithCallbacks(this,
                    PolicyLink.GSPSMobileTermsAndConditions.url,
                    { termsViewed = true },
                    { termsViewed = false })
        } else {
            BrowserLinks.openUrl(this, BrandUrls.getBrandUrl(this, BrandUrl.generalConditions))
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // onRestoreInstanceState runs after onStart, so the button is refreshed again here with
        // the restored flag; a missing key reads as false.
        termsViewed = savedInstanceState.getBoolean("USER_CLICKED_TERMS")
        updateAcceptButton()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read in onRestoreInstanceState.
        outState.putBoolean("USER_CLICKED_TERMS", termsViewed)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()

        // Re-run on each start so the accept button matches termsViewed whenever the screen
        // becomes visible again.
        updateAcceptButton()
    }

    private fun onAcceptTerms() {
        // A brand matching neither flag leaves the accept click without effect.
        if (BrandUtil.isGlobalStockBrand) {
            acceptGlobalStockTerms()
        } else if (BrandUtil.isStockPlanBrand) {
            proceedToLogin()
        }
    }

    private fun proceedToLogin() {
        // Records the stock-plan acceptance marker in PreferenceStore before leaving the screen.
        val sharedPreferences = PreferenceStore(this)
        sharedPreferences.putString("TERMS_AND_CONDITION_MORGAN_STANLEY",
                "MORGAN_STANLEY_CONDITIONS_AGREED_V2")

        val intent = Intent(this, LoginActivity::class.java)
        // Go to the permissions review first while location or phone state access is missing
        startActivity(
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) intent
                else Intent(this, PermissionsReviewActivity::class.java)
        )

        // finish removes this screen from the back stack, so pressing Back on the next screen does
        // not return to the terms.
        finish()
    }

    private fun configureLogo() {
        if (BrandUtil.isStockPlanBrand) {
            findViewById<ImageView>(ViewIds.logoImageView).setImageResource(R.drawable.product_logo_white)
            // The logo is sized 208 x 48 dp through dpToPx; at density 2.625, for example, this
            // gives 546 x 126 px.
            val layoutParams = LinearLayout.LayoutParams(dpToPx(208), dpToPx(48))
            layoutParams.gravity = Gravity.CENTER
            findViewById<ImageView>(ViewIds.logoImageView).layoutParams = layoutParams
        }
    }

    /**
     * Converts dp to pixels by the display density and truncates toward zero; for example, 48 dp
     * at density 1.5 gives 72 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp.toFloat() * density).toInt()
    }

    private fun acceptGlobalStockTerms() {
        val sharedPreferences = PreferenceStore(this)
        sharedPreferences.putString("TERMS_AND_CONDITION_BARCLAYS", TERMS_AND_CONDITION_ACCEPTED)

        // The permissions review is shown only once
        val intent: Intent = if (!sharedPreferences.getBoolean(PERMISSIONS_REVIEWED_FLAG)) {
            // The flag is stored before the review starts, so every later acceptance goes straight
            // to LoginActivity even if the review is left early.
            sharedPreferences.putBoolean(PERMISSIONS_REVIEWED_FLAG, true)
            Intent(this, PermissionsReviewActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }

        startActivity(intent)
        finish()
    }

    private fun updateAcceptButton() {
        // Each call resets the label, style and click handler, so the branches below always start
        // from the plain accept state.
        findViewById<FilledButton>(ViewIds.acceptButton).text = getText(R.string.button_accept)
        findViewById<FilledButton>(ViewIds.acceptButton).setButtonType(FilledButton.ButtonType.INVERTED_PRIMARY)
        findViewById<FilledButton>(ViewIds.acceptButton).setOnClickListener { onAcceptTerms() }
        // For stock-plan brands with unviewed terms, the button gets a view-terms label and its
        // click opens the terms instead of accepting.
        if (BrandUtil.isStockPlanBrand && !termsViewed) {
            findViewById<FilledButton>(ViewIds.acceptButton).text = getText(R.string.ms_terms_and_conditions_view_terms_button)
            findViewById<FilledButton>(ViewIds.acceptButton).setOnClickListener { showTermsAndConditions() }
        } else if (termsViewed) {
            // After viewing, the terms button shows the post-viewing message, with the accept
            // label and a bold terms label filled into its format arguments in that order.
            val acceptanceString = getString(R.string.ms_terms_and_conditions_post_terms_viewing)
            val termsAndConditionsLabelEmphasized = "<b>" + getString(R.string.terms_and_conditions_label) + "</b>"
            val formattedString = String.format(
                    acceptanceString,
                    getString(R.string.button_accept),
                    termsAndConditionsLabelEmphasized
            )
            // fromHtml turns the b tags around the terms label into bold spans.
            val html = Html.fromHtml(formattedString)
            findViewById<Button>(ViewIds.termsAndConditionsButton).text = html
        }
    }

    /**
     * Picks the privacy label by brand and falls back to a generic label for any other brand.
     */
    private val privacyLinkText: CharSequence
        get() = when {
            BrandUtil.isGlobalStockBrand -> getText(R.string.global_stock_terms_and_conditions_data_privacy_notice)
            BrandUtil.isStockPlanBrand -> getText(R.string.ms_stockplan_privacy_policy)
            else -> getText(R.string.login_privacyPolicy)
        }

    private val infoMessage: CharSequence
        get() = if (BrandUtil.isGlobalStockBrand) {
            getText(R.string.global_stock_terms_and_conditions_screen_info_message)
        } else {
            ""
        }

    companion object {
        /**
         * Preference value written under the global stock terms key on acceptance.
         */
        private const val TERMS_AND_CONDITION_ACCEPTED = "BARCLAYS_TERMS_CONDITIONS_AGREED_V1"
        /**
         * Preference key for the one-time permissions review flag.
         */
        private const val PERMISSIONS_REVIEWED_FLAG = "PERMISSIONS_REVIEWED_BARCLAYS"
    }
}
