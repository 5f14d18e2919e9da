package com.alvavan.android.ptp.appstartup

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.config.BrandUtil
import app.util.FeatureFlags
import com.alvavan.android.ptp.helpers.SimpleMessageDialogFragment
import com.alvavan.android.ptp.login.LoginActivity
import com.alvavan.globalstockandrewards.R
import prefs.PreferenceStore

/**
 * Startup activity of the app. Depending on the brand and on stored flags it routes to
 * the terms acceptance screen, the permissions review screen or the login screen.
 * For brands with a rooted device check, a blocking dialog is shown on rooted devices instead.
 */
class AppStartupActivity : AppCompatActivity() {

    private fun routeTermsReviewFlow() {
        val preferenceStore = PreferenceStore(this)
        val termsAccepted = preferenceStore.getString("TERMS_AND_CONDITION_BARCLAYS")
        val permissionsReviewed = preferenceStore.getBoolean("PERMISSIONS_REVIEWED_BARCLAYS")

        val nextIntent = when {
            // Any stored value other than this exact marker, including no value, leads to the
            // terms screen. Changing the marker string therefore asks every user to accept again.
            termsAccepted != "BARCLAYS_TERMS_CONDITIONS_AGREED_V1" -> {
                Intent(this, TermsAcceptanceActivity::class.java)
            }

            termsAccepted == "BARCLAYS_TERMS_CONDITIONS_AGREED_V1" && !permissionsReviewed -> {
                // The flag is set before the screen is shown, so the permissions review appears at
                // most once even if the user leaves it without choosing.
                preferenceStore.setBoolean("PERMISSIONS_REVIEWED_BARCLAYS", true)
                Intent(this, PermissionsReviewActivity::class.java)
            }

            else -> {
                Intent(this, LoginActivity::class.java)
            }
        }

        // Finishing here keeps the startup activity off the back stack, so Back from the next
        // screen does not return to it.
        startActivity(nextIntent)
        finish()
    }

    private fun routeRootCheckFlow() {
        if (FeatureFlags.isJailbroken(this)) {
            val jailBreakDialog = SimpleMessageDialogFragment.newInstanceWithMessage(
                title = getString(R.string.login_screen_jailbroken_title, getString(R.string.app_name)),
                messageResId = R.string.login_screen_jailbroken_message,
                false
            )

            // On a rooted device nothing routes onward and the activity stays open behind the
            // dialog. A dialog already shown, or restored with the activity, is kept.
            if (supportFragmentManager.findFragmentByTag("APP_STARTUP_DIALOG_FRAGMENT") == null) {
                jailBreakDialog.show(supportFragmentManager, "APP_STARTUP_DIALOG_FRAGMENT")
            }
        } else {
            val preferenceStore = PreferenceStore(this)
            val termsAccepted = preferenceStore.getString("TERMS_AND_CONDITION_MORGAN_STANLEY")
            val nextIntent = if (termsAccepted != "MORGAN_STANLEY_CONDITIONS_AGREED_V2") {
                Intent(this, TermsAcceptanceActivity::class.java)
            } else {
                Intent(this, LoginActivity::class.java)
            }

            startActivity(nextIntent)
            finish()
        }
    }

    private fun routeSeparatePermissions() {
        routeWithPermissionFlag("PERMISSIONS_SCREEN_SHOWN_MITSUBISHI")
    }

    private fun routePermissions() {
        routeWithPermissionFlag("PERMISSIONS_SCREEN_SHOWN")
    }

    /**
     * The flag is set on the first call, so every later launch goes straight to login.
     */
    private fun routeWithPermissionFlag(preferenceKey: String) {
        var nextIntent = Intent(this, LoginActivity::class.java)
        val preferenceStore = PreferenceStore(this)
        if (!preferenceStore.getBoolean(preferenceKey)) {
            preferenceStore.setBoolean(preferenceKey, true)
            // Intent to show the permissions screen if this is the first run
            nextIntent = Intent(this, PermissionsReviewActivity::class.java)
        }

        startActivity(nextIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the task root routes. A launch that lands on top of an existing task finishes at
        // once, so the startup flow never runs twice in one task.
        if (!isTaskRoot) {
            finish()
            return
        }

        setContentView(R.layout.appstartup_activity)
    }

    override fun onStart() {
        super.onStart()

        // A brand matching more than one check takes the first branch listed.
        when {
            BrandUtil.isTermsReviewBrand() -> routeTermsReviewFlow()

            // This brand checks for a rooted device before showing the terms.
            BrandUtil.isRootCheckBrand() -> routeRootCheckFlow()

            BrandUtil.isSeparatePermissionsBrand() -> routeSeparatePermissions()

            else -> routePermissions()
        }
    }
}
