/*
 * Builds background drawables from brand colors. In a StateListDrawable the first added state that
 * matches wins, so the order of the addState calls decides what is shown. createRoundedDrawable
 * returns one rounded rectangle with a 10px corner radius.
 */
package app.config

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet

import com.alvavan.android.ptp.branding.BrandColor
import com.alvavan.android.ptp.branding.FilledButton

import java.util.Arrays

fun createButtonDrawable(buttonType: FilledButton.ButtonType = FilledButton.ButtonType.PRIMARY): StateListDrawable {
    val drawable = StateListDrawable()

    val buttonColor = FilledButton.backgroundFor(buttonType)

    val textColor = BrandColor.getContrastColor(buttonColor)

    // Filling both gradient stops with one color makes the gradient a solid fill.
    val contrastColors = IntArray(2)
    Arrays.fill(contrastColors, textColor)
    val contrastDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, contrastColors)
    contrastDrawable.cornerRadius = 10.0f

    val buttonColors = IntArray(2)
    Arrays.fill(buttonColors, buttonColor)
    val buttonDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColors)
    buttonDrawable.cornerRadius = 10.0f

    // Pressed is checked first, so a pressed button shows the contrast color. An enabled,
    // unpressed button shows the button color. Anything else, such as a disabled button, falls
    // through to the wildcard contrast drawable.
    drawable.addState(intArrayOf(android.R.attr.state_pressed), contrastDrawable)
    drawable.addState(intArrayOf(android.R.attr.state_enabled), buttonDrawable)
    drawable.addState(StateSet.WILD_CARD, contrastDrawable)

    return drawable
}

fun createCircleDrawable(size: Int): StateListDrawable {
    val drawable = StateListDrawable()

    val circleColor = FilledButton.defaultBrandColor

    val circle = GradientDrawable()
    circle.shape = GradientDrawable.OVAL
    circle.setSize(size, size)
    circle.setColor(circleColor)

    val pressedCircle = GradientDrawable()
    pressedCircle.shape = GradientDrawable.OVAL
    pressedCircle.setSize(size, size)
    // The pressed circle has the same shape and size as the normal one, but its color comes from
    // withAlpha applied to the brand color with 0.5.
    pressedCircle.setColor(ColorDrawable(BrandColor.withAlpha(circleColor, .5f)).color)

    drawable.addState(intArrayOf(android.R.attr.state_pressed), pressedCircle)
    drawable.addState(StateSet.WILD_CARD, circle)

    return drawable
}

fun createRoundedDrawable(color: Int): GradientDrawable {
    val drawable = GradientDrawable()
    drawable.cornerRadius = 10.0f
    drawable.setColor(color)
    return drawable
}
