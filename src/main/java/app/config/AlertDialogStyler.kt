/*
 * Applies brand typefaces and the light-background interactive color to custom alert dialog
 * layouts. Each method looks up fixed view ids inside the given root view. The view must therefore
 * come from a layout that has those ids; otherwise findViewById finds nothing and setting the
 * typeface fails. Horizontal and vertical buttons get the same font and text color. The title uses
 * the primary typeface and the message the secondary one.
 */
package app.config

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.alvavan.android.ptp.branding.BrandColor
import com.alvavan.globalstockandrewards.R

object AlertDialogStyler {

    /**
     * Styles Alert Dialogs with 2x "Horizontal" Buttons and hides the negative one
     */
    fun styleHorizontalButtons(v: View) {
        val alertDialogHorizontalPositiveButton = v.findViewById<AppCompatButton>(R.id.alertDialogHorizontalPositiveButton)
        val alertDialogHorizontalNegativeButton = v.findViewById<AppCompatButton>(R.id.alertDialogHorizontalNegativeButton)

        // Style our alert dialog's horizontal buttons
        alertDialogHorizontalPositiveButton.typeface = app.util.FontManager.primaryTypeface
        // resolveColor is called again for each button on this same BrandColor value.
        val tintedBackgroundInteractiveColor = BrandColor.lightBackgroundInteractiveColor
        alertDialogHorizontalPositiveButton.setTextColor(tintedBackgroundInteractiveColor.resolveColor())
        alertDialogHorizontalNegativeButton.typeface = app.util.FontManager.primaryTypeface
        alertDialogHorizontalNegativeButton.setTextColor(tintedBackgroundInteractiveColor.resolveColor())
        // The negative button is still styled, but GONE removes it from layout, so the dialog
        // shows only the positive action.
        alertDialogHorizontalNegativeButton.visibility = View.GONE
    }

    /**
     * Styles Alert Dialogs with 2x "Vertical" Buttons
     */
    fun styleVerticalButtons(v: View) {
        val alertDialogVerticalPositiveButton = v.findViewById<AppCompatButton>(R.id.alertDialogVerticalPositiveButton)
        val alertDialogVerticalNegativeButton = v.findViewById<AppCompatButton>(R.id.alertDialogVerticalNegativeButton)

        // Style our alert dialog's vertical buttons
        alertDialogVerticalPositiveButton.typeface = app.util.FontManager.primaryTypeface
        val tintedBackgroundInteractiveColor = BrandColor.lightBackgroundInteractiveColor
        alertDialogVerticalPositiveButton.setTextColor(tintedBackgroundInteractiveColor.resolveColor())
        alertDialogVerticalNegativeButton.typeface = app.util.FontManager.primaryTypeface
        alertDialogVerticalNegativeButton.setTextColor(tintedBackgroundInteractiveColor.resolveColor())
    }

    /**
     * Styles Dialog's Title and Message
     */
    fun styleDialogText(v: View) {
        // Both ids must exist under v, or the typeface assignments below fail.
        val alertDialogTitle = v.findViewById<TextView>(R.id.alertDialogTitle)
        val alertDialogMessage = v.findViewById<TextView>(R.id.alertDialogMessage)

        alertDialogTitle.typeface = app.util.FontManager.primaryTypeface
        alertDialogMessage.typeface = app.util.FontManager.secondaryTypeface
    }
}
