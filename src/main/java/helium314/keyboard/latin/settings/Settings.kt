/*
 * Reads the keyboard's preferences into one SettingsValues snapshot that the service, the keyboard
 * and the Ravon parts share. loadSettings rebuilds it for a new editor; getValues returns the last one.
 */
package helium314.keyboard.latin.settings

import android.content.Context
import android.content.SharedPreferences
import helium314.keyboard.latin.utils.LayoutType
import helium314.keyboard.latin.utils.prefs
import java.util.Locale

class Settings private constructor() {
    companion object {
        @Volatile private var values: SettingsValues? = null

        /** The last loaded values; before any load, the defaults for the system locale. */
        @JvmStatic
        fun getValues(): SettingsValues = values ?: SettingsValues(null, Locale.getDefault(), InputAttributes(null))
            .also { values = it }

        @JvmStatic
        fun loadSettings(context: Context, locale: Locale, inputAttributes: InputAttributes): SettingsValues =
            SettingsValues(context, locale, inputAttributes).also { values = it }

        /** The height scale stored for the given posture, 1 when unset. */
        @JvmStatic
        fun readHeightScale(prefs: SharedPreferences, landscape: Boolean, folded: Boolean): Float =
            prefs.getFloat(
                createPrefKeyForBooleanSettings("keyboard_height_scale", findIndexOfDefaultSetting(landscape, folded), 2),
                1f
            )

        @JvmStatic
        fun readDefaultLayoutName(type: LayoutType, prefs: SharedPreferences): String =
            prefs.getString("layout_${type.name.lowercase()}", null) ?: type.default
    }
}

/** A key per combination of flags: the bits of [index] read from the lowest, e.g. "name_true_false". */
fun createPrefKeyForBooleanSettings(prefix: String, index: Int, count: Int): String =
    prefix + (0 until count).joinToString("") { "_" + ((index shr it) and 1 == 1) }

/** The index whose bits are the given flags in order, as createPrefKeyForBooleanSettings reads them. */
fun findIndexOfDefaultSetting(vararg flags: Boolean): Int =
    flags.foldIndexed(0) { i, acc, flag -> if (flag) acc or (1 shl i) else acc }
