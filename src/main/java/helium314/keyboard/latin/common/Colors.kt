/*
 * The colours a keyboard theme gives each part of the keyboard and its strip.
 */
package helium314.keyboard.latin.common

import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.graphics.ColorUtils

/**
 * Each part of the keyboard that a theme can colour; DefaultColors maps several of these to the
 * same value.
 */
enum class ColorType {
    MAIN_BACKGROUND, KEY_BACKGROUND, FUNCTIONAL_KEY_BACKGROUND, SPACE_BAR_BACKGROUND, PRESSED_KEY_BACKGROUND,
    KEY_TEXT, FUNCTIONAL_KEY_TEXT, KEY_HINT_TEXT, SPACE_BAR_TEXT, ACCENT,
    STRIP_BACKGROUND, SUGGESTION_AUTO_CORRECT, TOOL_BAR_EXPAND_KEY_BACKGROUND,
}

/**
 * Lets callers ask for a part's colour without knowing which theme values back it.
 */
interface Colors {
    val themeStyle: String
    val hasKeyBorders: Boolean
    fun get(type: ColorType): Int
    /** Paints the view in the colour of [type]; the main background uses the theme's image when it has one. */
    fun setBackground(view: View, type: ColorType)
}

class DefaultColors(
    override val themeStyle: String,
    override val hasKeyBorders: Boolean,
    private val accent: Int,
    private val background: Int,
    private val keyBackground: Int,
    private val functionalKey: Int,
    private val spaceBar: Int,
    private val keyText: Int,
    private val keyHintText: Int,
    private val image: Drawable? = null,
) : Colors {
    /**
     * The when has no else branch, so adding a ColorType makes this fail to compile until the new
     * type gets a colour.
     */
    override fun get(type: ColorType): Int = when (type) {
        ColorType.MAIN_BACKGROUND, ColorType.STRIP_BACKGROUND -> background
        ColorType.KEY_BACKGROUND -> keyBackground
        ColorType.FUNCTIONAL_KEY_BACKGROUND, ColorType.TOOL_BAR_EXPAND_KEY_BACKGROUND -> functionalKey
        ColorType.SPACE_BAR_BACKGROUND -> spaceBar
        // Moves 35% of the way from the key background to the accent; with black keys and a white
        // accent, each channel lands near 0.35 of full.
        ColorType.PRESSED_KEY_BACKGROUND -> ColorUtils.blendARGB(keyBackground, accent, 0.35f)
        ColorType.KEY_TEXT, ColorType.FUNCTIONAL_KEY_TEXT -> keyText
        ColorType.KEY_HINT_TEXT, ColorType.SPACE_BAR_TEXT -> keyHintText
        ColorType.ACCENT, ColorType.SUGGESTION_AUTO_CORRECT -> accent
    }

    override fun setBackground(view: View, type: ColorType) {
        // Only MAIN_BACKGROUND uses the image; STRIP_BACKGROUND gets the plain colour even though
        // get() gives both the same value.
        if (type == ColorType.MAIN_BACKGROUND && image != null) view.background = image
        else view.setBackgroundColor(get(type))
    }
}
