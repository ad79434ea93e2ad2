/*
 * The keyboard's look: a key style (its view style resource) and the colours of the selected
 * Ravon palette for day or night.
 */
package helium314.keyboard.keyboard

import android.content.Context
import helium314.keyboard.latin.R
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.utils.ResourceUtils
import helium314.keyboard.latin.utils.prefs

class KeyboardTheme(val style: String, @JvmField val mStyleId: Int) {
    companion object {
        const val STYLE_MATERIAL = "Material"
        const val STYLE_HOLO = "Holo"
        const val STYLE_ROUNDED = "Rounded"
        @JvmField val STYLES = listOf(STYLE_MATERIAL, STYLE_HOLO, STYLE_ROUNDED)

        @JvmStatic
        fun getKeyboardTheme(context: Context): KeyboardTheme {
            val style = context.prefs().getString("theme_style", STYLE_MATERIAL).takeIf { it in STYLES } ?: STYLE_MATERIAL
            return KeyboardTheme(style, if (style == STYLE_ROUNDED) R.style.KeyboardTheme_Rounded else R.style.KeyboardTheme)
        }

        /** Colours of the palette [colorsId]; an unknown id takes the original day or night palette. */
        @JvmStatic
        fun getThemeColors(context: Context, colorsId: String, isNight: Boolean): Colors {
            val prefs = context.prefs()
            val palette = RavonTheme.palette(colorsId) ?: if (isNight) RavonTheme.ORIGINAL.night else RavonTheme.ORIGINAL.day
            return palette.colors(getKeyboardTheme(context).style, prefs.getBoolean("theme_key_borders", true), null)
        }

        /** Colours of the palette the user chose for the current day or night mode. */
        @JvmStatic
        fun getThemeColors(context: Context): Colors {
            val prefs = context.prefs()
            val night = prefs.getBoolean("theme_auto_day_night", true) && ResourceUtils.isNight(context.resources)
            val id = if (night) prefs.getString("theme_colors_night", "ravon_dark") else prefs.getString("theme_colors", "ravon_light")
            return getThemeColors(context, id!!, night)
        }
    }
}
