/*
 * Hosts the location-permission step between startup and login. onCreate puts the review fragment
 * into the container, and that fragment calls requestLocationPermission or proceedToLogin. The
 * system's answer comes back in onRequestPermissionsResult under LOCATION_PERMISSION_CODE, where
 * any denial swaps in the denied screen and otherwise login starts. Each path to login finishes
 * this activity.
 */
package com.alvavan.android.ptp.appstartup

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alvavan.android.ptp.login.LoginActivity
import com.alvavan.globalstockandrewards.R

class PermissionsReviewActivity : AppCompatActivity() {

    /**
     * Stays null when a restored denied fragment already fills the container.
     */
    private var reviewFragment: PermissionsReviewFragment? = null

    private fun showDeniedFragment() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The first pair slides the denied screen in from the right and the review screen out to
        // the left; the second pair is used only when this change is popped.
        fragmentTransaction.setCustomAnimations(
            R.animator.slide_in_from_right,
            R.animator.slide_out_to_left,
            R.animator.slide_in_from_left,
            R.animator.slide_out_to_right
        )

        // Replace removes the review fragment, so the container holds only the denied screen, and
        // the tag lets showReviewFragment find it after recreation.
        fragmentTransaction.replace(
            R.id.permissionsFragmentsContainer,
            PermissionsDeniedFragment(),
            "PERMISSIONS_DENIED_FRAGMENT"
        )

        fragmentTransaction.commit()
    }

    private fun showReviewFragment() {
        // Reuse the fragment if one is already registered under this tag.
        reviewFragment = supportFragmentManager.findFragmentByTag("PERMISSIONS_REVIEW_FRAGMENT") as? PermissionsReviewFragment
        // A restored denied screen stays alone in the container, so no review fragment is made.
        if (reviewFragment == null && supportFragmentManager.findFragmentByTag("PERMISSIONS_DENIED_FRAGMENT") == null) {
            reviewFragment = PermissionsReviewFragment()
        }

        reviewFragment?.let {
            // A fragment found by tag is already in the manager; only a newly made one is added,
            // which avoids two copies after recreation.
            if (!it.isAdded) {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.add(R.id.permissionsFragmentsContainer, it, "PERMISSIONS_REVIEW_FRAGMENT")
                fragmentTransaction.commit()
            }
        }
    }

    /**
     * True as soon as any entry is PERMISSION_DENIED, for example [GRANTED, DENIED] gives true. An
     * empty array, which the system can deliver when the request is interrupted, gives false and
     * so leads on to login.
     */
    private fun hasDeniedPermission(grantResults: IntArray): Boolean {
        if (grantResults.isNotEmpty()) {
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    return true
                }
            }
        }
        return false
    }

    fun requestLocationPermission() {
        // If the permission is already granted, no dialog is shown and login starts at once.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                requiredPermissions,
                LOCATION_PERMISSION_CODE
            )
        } else {
            proceedToLogin()
        }
    }

    fun proceedToLogin() {
        val nextIntent = Intent(this, LoginActivity::class.java)
        startActivity(nextIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions_review)
        showReviewFragment()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Results for any other request code are ignored here.
        if (requestCode == LOCATION_PERMISSION_CODE) {
            if (hasDeniedPermission(grantResults)) {
                showDeniedFragment()
            } else {
                proceedToLogin()
            }
        }
    }

    companion object {
        private const val LOCATION_PERMISSION_CODE = 1585

        /**
         * Holds only ACCESS_FINE_LOCATION, the same permission checked in
         * requestLocationPermission.
         */
        private val requiredPermissions = listOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ).toTypedArray()
    }
}
