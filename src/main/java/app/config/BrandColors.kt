/*
 * Exposes brand colors as Ints. darkBrandColor and getAccentColor resolve the dark brand color on
 * every call, while getDefaultColor and getNoColor both return -1.
 */
package app.config

import com.alvavan.android.ptp.branding.BrandColor

class BrandColors {

    companion object BrandColorsImpl {

        @JvmStatic
        val darkBrandColor: Int
            get() = BrandColor.darkBrandColor.resolveColor()

        @JvmStatic
        fun getDefaultColor(): Int {
            return -1
        }

        fun getAccentColor(): Int {
            return BrandColor.darkBrandColor.resolveColor()
        }

        fun getNoColor(): Int {
            return -1
        }
    }
}
