/*
 * Keeps two app-wide typefaces that start as the platform defaults. loadTypefaces replaces them
 * with the bundled regular and bold fonts, so callers get the defaults until it runs.
 */
package app.util

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.alvavan.globalstockandrewards.R

object FontManager {
    var primaryTypeface: Typeface = Typeface.DEFAULT_BOLD
        private set
    var secondaryTypeface: Typeface = Typeface.DEFAULT
        private set

    fun loadTypefaces(context: Context) {
        val secondary = ResourcesCompat.getFont(context, R.font.proxima_nova_regular)
        val primary = ResourcesCompat.getFont(context, R.font.proxima_nova_bold)
        // If ResourcesCompat returns null, the matching default is kept.
        secondaryTypeface = secondary ?: Typeface.DEFAULT
        primaryTypeface = primary ?: Typeface.DEFAULT_BOLD
    }
}
