package helium314.keyboard.keyboard

import android.graphics.Color
import android.graphics.drawable.Drawable
import helium314.keyboard.latin.common.DefaultColors

/**
 * Color definition for one built-in Ravon keyboard palette.
 *
 * @param id Stable identifier stored in the day or night palette preference.
 * @param accent Main accent color.
 * @param background Keyboard background behind the key grid.
 * @param key Default alphanumeric key surface.
 * @param functionalKey Surface for functional keys.
 * @param text Primary glyph and label color.
 * @param hint Hint color.
 */
class RavonPalette(
    val id: String,
    accent: String,
    background: String,
    key: String,
    private val functionalKey: String,
    private val text: String,
    private val hint: String,
) {
    /** Main accent color. */
    val accent: Int = Color.parseColor(accent)
    /** Keyboard background behind the key grid. */
    val background: Int = Color.parseColor(background)
    /** Default alphanumeric key surface. */
    val key: Int = Color.parseColor(key)

    /**
     * Converts the named palette fields into keyboard theme colors.
     */
    fun colors(style: String, borders: Boolean, image: Drawable?) = DefaultColors(
        style, borders, accent, background, key, Color.parseColor(functionalKey),
        key, Color.parseColor(text), Color.parseColor(hint), image = image)
}
