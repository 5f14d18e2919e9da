/*
 * Maps named brand colors to ARGB ints read from the brandColors object of a brand configuration
 * JSON, and adds helpers that derive transparent, scaled and contrasting colors. loadFromConfig
 * must run first, because it stores the shared map that every resolveColor call reads.
 */
package com.alvavan.android.ptp.branding

import android.graphics.Color
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.min
import kotlin.math.roundToInt

enum class BrandColor {
    baseForegroundBrandColor,
    baseBrandColor,
    darkBrandColor,
    darkestBrandColor,
    successBaseColor,
    dangerBaseColor,
    inactivityLabelText,
    interactiveColor,
    lightBackgroundInteractiveColor,
    filledButtonPrimaryColor,
    filledButtonText,
    headingsText,
    darkForegroundBrandColor,
    labelText;

    fun resolveColor(): Int {
        try {
            // Looks up the entry's name in the map and parses it with Color.parseColor; a name
            // missing from the map gives transparent.
            return Color.parseColor(brandColorMap!!.getString(this.name))
        } catch (e: JSONException) {
            Log.d("BrandColors - ", "Color name not found in color map")
        }

        return Color.TRANSPARENT
    }

    companion object {
        private var brandColorMap: JSONObject? = null

        fun lighten(color: Int): Int {
            return withAlpha(color, 0.5f)
        }

        fun scale(color: Int, scale: Float): Int {
            val a = Color.alpha(color)
            // Multiplies each RGB channel, rounds, caps at 255 and keeps alpha; for example, red
            // 200 at scale 1.5 gives 300, which is capped to 255.
            val r = (scale * Color.red(color).toFloat()).roundToInt()
            val g = (scale * Color.green(color).toFloat()).roundToInt()
            val b = (scale * Color.blue(color).toFloat()).roundToInt()
            return Color.argb(a, min(r, 255), min(g, 255), min(b, 255))
        }

        /**
         * Black or white, whichever reads better on the given color (by its luminance).
         */
        fun getContrastColor(color: Int): Int {
            // The weighted sum is scaled to 0..1; for example, yellow (255,255,0) gives about
            // 0.886 and so black, while blue (0,0,255) gives 0.114 and so white.
            val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
            return if (luminance > 0.5) Color.BLACK else Color.WHITE
        }

        fun withAlpha(color: Int, alpha: Float): Int {
            // Replaces the existing alpha and truncates; for example, 0.5 gives 127.
            return Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }

        @JvmStatic
        fun loadFromConfig(brandConfiguration: JSONObject) {
            try {
                // If the key is missing, the earlier map stays in place.
                brandColorMap = brandConfiguration.getJSONObject("brandColors")
            } catch (e: JSONException) {
                Log.d("BrandColors - ", "Unable to get brand colors from configuration file")
            }
        }
    }
}
