/*
 * Opens web and store links from a FragmentActivity or Fragment. The string and Uri entry points
 * all lead into openUrlWithCallbacks, which asks the PackageManager whether any activity resolves
 * an ACTION_VIEW intent for the Uri. If one does, it starts that activity and runs the positive
 * callback. Otherwise it shows BrowserDialogFragment with both callbacks attached, so the caller
 * hears the outcome either way. Store links take a separate path that tries the market scheme
 * first and falls back to the Play Store website.
 */
package app.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.alvavan.android.ptp.helpers.BrowserDialogFragment

class BrowserLinks {
    companion object {
        private fun canHandleUri(
            manager: PackageManager,
            uri: Uri,
        ): Boolean {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val handlers = manager.queryIntentActivities(intent, 0)
            // An empty result means no visible installed activity claims the Uri.
            return handlers.size > 0
        }

        private fun showBrowserUnavailableDialog(
            manager: FragmentManager,
            postPositiveAction: () -> Unit,
            postNegativeAction: () -> Unit,
        ) {
            // The dialog receives both callbacks and decides when to run them; the tag names the
            // fragment inside the manager.
            BrowserDialogFragment.newInstance()
                .setPositiveAction(postPositiveAction)
                .setNegativeAction(postNegativeAction)
                .show(manager, "BROWSER_NOT_AVAILABLE_FRAGMENT")
        }

        @JvmStatic
        fun openUrl(
            context: FragmentActivity,
            url: Uri,
        ) {
            // Empty callbacks make this a fire-and-forget call.
            openUrlWithCallbacks(
                context = context,
                url = url,
                postPositiveAction = {},
                postNegativeAction = {},
            )
        }

        fun openUrlWithCallbacks(
            context: FragmentActivity,
            url: Uri,
            postPositiveAction: () -> Unit,
            postNegativeAction: () -> Unit,
        ) {
            val packageManager = context.packageManager
            if (canHandleUri(packageManager, url)) {
                val intent = Intent(Intent.ACTION_VIEW, url)
                context.startActivity(intent)
                // The positive callback runs as soon as startActivity returns, not after the user
                // comes back from the browser.
                postPositiveAction.invoke()
            } else {
                // When nothing handles the Uri, neither callback runs here; they fire only through
                // the dialog's buttons.
                showBrowserUnavailableDialog(
                    manager = context.supportFragmentManager,
                    postPositiveAction = postPositiveAction,
                    postNegativeAction = postNegativeAction,
                )
            }
        }

        @JvmStatic
        fun openUrlString(
            context: FragmentActivity,
            url: String,
        ) {
            // Uri.parse does not validate the string, so the only check is the handler query in
            // openUrlWithCallbacks.
            val uri = Uri.parse(url)
            openUrlWithCallbacks(
                context = context,
                url = uri,
                postPositiveAction = {},
                postNegativeAction = {},
            )
        }

        fun openUrlStringWithCallbacks(
            context: FragmentActivity,
            url: String,
            postPositiveAction: () -> Unit,
            postNegativeAction: () -> Unit,
        ) {
            val uri = Uri.parse(url)
            openUrlWithCallbacks(
                context = context,
                url = uri,
                postPositiveAction = postPositiveAction,
                postNegativeAction = postNegativeAction,
            )
        }

        fun openPlayStore(
            fragment: Fragment,
            appPackageName: String,
        ) {
            // Only ActivityNotFoundException triggers the web fallback; if nothing handles the
            // https link either, the second startActivity throws to the caller.
            try {
                // Try opening the Play Store app directly
                fragment.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")),
                )
            } catch (e: ActivityNotFoundException) {
                // If the Play Store app is not installed, open the Play Store website
                fragment.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")),
                )
            }
        }
    }
}
