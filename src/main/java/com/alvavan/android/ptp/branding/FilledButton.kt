/*
 * A brand-styled button whose background and text colors come from a ButtonType and the brand
 * colors. Each constructor applies the default drawable, the primary font and 17sp text, and
 * setButtonType then repaints the button for the chosen type. setEnabled recolors the text and
 * dims it to half alpha when disabled. For buttons flagged isTotpFragment under the global stock
 * brand, it also replaces the background with a solid brand color.
 */
package com.alvavan.android.ptp.branding

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import app.config.BrandUtil
import app.config.createButtonDrawable
import app.util.FontManager

class FilledButton : AppCompatButton {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initStyle()
        // Reads the unnamespaced isTotpFragment XML attribute with a default of false; buttons
        // created in code keep false.
        totpFragment = attrs?.getAttributeBooleanValue(null,"isTotpFragment", false)!!
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initStyle()
        totpFragment = attrs?.getAttributeBooleanValue(null,"isTotpFragment", false)!!
    }

    constructor(context: Context) : super(context) {
        initStyle()
    }

    private var totpFragment = false
    private var buttonType = ButtonType.PRIMARY
    /**
     * Setting this only stores the type; colors change only through setButtonType.
     */
    var filledButtonType: ButtonType
        get() = buttonType
        set(value) { buttonType = value }

    private fun initStyle() {
        background = createButtonDrawable()
        typeface = FontManager.primaryTypeface
        // The textSize setter takes sp units.
        textSize = 17f
    }

    fun setButtonType(buttonType: ButtonType) {
        this.buttonType = buttonType

        // Background and text color both come from the same type, so they stay paired.
        background = createButtonDrawable(buttonType)

        setTextColor(textColorFor(this.buttonType))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        if (enabled) {
            setTextColor(textColorFor(buttonType))
            if (totpFragment && BrandUtil.isGlobalStockBrand) {
                setBackgroundColor(BrandColor.baseBrandColor.resolveColor())
            }
        } else {
            // Disabled text uses the type's text color at alpha 127 via lighten.
            setTextColor(BrandColor.lighten(textColorFor(buttonType)))
            if (totpFragment && BrandUtil.isGlobalStockBrand) {
                setBackgroundColor(BrandColor.lighten(BrandColor.baseBrandColor.resolveColor()))
            }
        }
    }

    companion object {
        /**
         * PRIMARY fills with the brand color and INVERTED_PRIMARY with white, the reverse of
         * textColorFor.
         */
        fun backgroundFor(buttonType: ButtonType): Int {
            return when (buttonType) {
                ButtonType.PRIMARY -> defaultBrandColor
                ButtonType.INVERTED_PRIMARY -> Color.WHITE
            }
        }

        fun textColorFor(buttonType: ButtonType): Int {
            return when (buttonType) {
                ButtonType.PRIMARY -> Color.WHITE
                ButtonType.INVERTED_PRIMARY -> defaultBrandColor
            }
        }

        val defaultBrandColor: Int
            get() = when {
                BrandUtil.isGlobalStockBrand -> BrandColor.darkestBrandColor.resolveColor()
                else -> BrandColor.baseBrandColor.resolveColor()
            }
    }

    enum class ButtonType {
        PRIMARY,
        INVERTED_PRIMARY,
    }
}
