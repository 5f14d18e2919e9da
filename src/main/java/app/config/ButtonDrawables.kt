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

    // The contrast colour is also the fill for pressed and fallback states.
    val textColor = BrandColor.getContrastColor(buttonColor)

    // Both gradient stops hold one colour, so the gradient draws as a solid fill.
    val colors1 = IntArray(2)
    Arrays.fill(colors1, textColor)
    val gradientDrawable1 = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors1)
    gradientDrawable1.cornerRadius = 10.0f

    val colors2 = IntArray(2)
    Arrays.fill(colors2, buttonColor)
    val gradientDrawable2 = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors2)
    gradientDrawable2.cornerRadius = 10.0f

    // StateListDrawable uses the first matching entry, so order matters: pressed, then enabled,
    // then the wildcard for everything else, such as disabled.
    drawable.addState(intArrayOf(android.R.attr.state_pressed), gradientDrawable1)
    drawable.addState(intArrayOf(android.R.attr.state_enabled), gradientDrawable2)
    drawable.addState(StateSet.WILD_CARD, gradientDrawable1)

    return drawable
}

fun createCircleDrawable(size: Int): StateListDrawable {
    val drawable = StateListDrawable()

    val circleColor = FilledButton.defaultBrandColor

    val orange1 = GradientDrawable()
    orange1.shape = GradientDrawable.OVAL
    orange1.setSize(size, size)
    orange1.setColor(circleColor)

    val orange = GradientDrawable()
    orange.shape = GradientDrawable.OVAL
    orange.setSize(size, size)
    // Pressed circle: the primary colour at half alpha.
    orange.setColor(ColorDrawable(BrandColor.withAlpha(circleColor, .5f)).color)

    // Pressed must come before the wildcard, which matches every state.
    drawable.addState(intArrayOf(android.R.attr.state_pressed), orange)
    drawable.addState(StateSet.WILD_CARD, orange1)

    return drawable
}

fun createRoundedDrawable(color: Int): GradientDrawable {
    val drawable = GradientDrawable()
    drawable.cornerRadius = 10.0f
    drawable.setColor(color)
    return drawable
}
