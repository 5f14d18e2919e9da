/*
 * Shows the screen that appears after the location permission is denied, offering either the app's
 * page in system settings or a way on to login. The fragment works only inside
 * PermissionsReviewActivity: it casts its host to that type when its view is built, and its
 * continue handler starts LoginActivity and finishes that host.
 */
package com.alvavan.android.ptp.appstartup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ui.ids.ViewIds
import app.util.FontManager
import com.alvavan.android.ptp.branding.BrandColor
import com.alvavan.android.ptp.branding.FilledButton
import com.alvavan.android.ptp.login.LoginActivity
import com.alvavan.globalstockandrewards.R

class PermissionsDeniedFragment : Fragment() {

    /**
     * Set in onCreateView, so both click handlers rely on the view having been created first; the
     * cast there throws if any other activity hosts this fragment.
     */
    private lateinit var reviewActivity: PermissionsReviewActivity

    private fun openAppSettings(view: View) {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The "package:" URI tells the settings action which app's details page to open,
                // here the package of this fragment's context.
                data = Uri.parse("package:${context?.packageName}")
            }
        )
    }

    private fun continueToLogin(view: View) {
        startActivity(
            Intent(reviewActivity, LoginActivity::class.java)
        )
        // Finishing the review activity removes it from the task, so Back from login does not
        // return to the permission screens.
        reviewActivity.finish()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_permissions_denied, container, false).apply {
            reviewActivity = (activity as PermissionsReviewActivity)

            this.findViewById<TextView>(ViewIds.deniedTitle).typeface =
                FontManager.secondaryTypeface

            this.findViewById<Button>(ViewIds.continueButton).typeface =
                FontManager.primaryTypeface

            this.findViewById<TextView>(ViewIds.deniedMessage).typeface =
                FontManager.primaryTypeface

            this.findViewById<Button>(ViewIds.continueButton).setTextColor(
                BrandColor.lightBackgroundInteractiveColor.resolveColor()
            )

            this.findViewById<FilledButton>(ViewIds.openSettingsButton).setButtonType(
                FilledButton.ButtonType.PRIMARY)
            // Method references fit View.OnClickListener because each handler takes the clicked
            // View, which the handlers ignore.
            this.findViewById<FilledButton>(ViewIds.openSettingsButton).setOnClickListener(::openAppSettings)

            this.findViewById<Button>(ViewIds.continueButton).setOnClickListener(::continueToLogin)
        }
    }
}
