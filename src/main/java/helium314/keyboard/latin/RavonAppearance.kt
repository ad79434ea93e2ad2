/*
 * Applies a one-time upgrade of keyboard appearance preferences, guarded by a stored version
 * number. It turns on key borders and the number row, turns off hints, and enables automatic day
 * and night switching. Theme style and colours change only when they still hold their default
 * values.
 */
package helium314.keyboard.latin

import android.content.SharedPreferences

object RavonAppearance {
    fun upgrade(prefs: SharedPreferences) {
        // A missing key reads as 0, so the upgrade runs once and every later call returns early.
        if (prefs.getInt("ravon_appearance_version", 0) >= 1) return
        val editor = prefs.edit()
        if (prefs.getString("theme_style", "Material") == "Material") {
            editor.putString("theme_style", "Rounded")
        }
        // These flags are overwritten whatever the user had chosen.
        editor.putBoolean("theme_key_borders", true)
        editor.putBoolean("show_number_row", true)
        editor.putBoolean("show_hints", false)
        editor.putBoolean("show_popup_hints", false)
        editor.putBoolean("show_number_row_hints", false)
        editor.putBoolean("theme_auto_day_night", true)
        if (prefs.getString("theme_colors", "light") == "light") {
            editor.putString("theme_colors", "ravon_light")
        }
        if (prefs.getString("theme_colors_night", "dark") == "dark") {
            editor.putString("theme_colors_night", "ravon_dark")
        }
        editor.putInt("ravon_appearance_version", 1)
        // All changes and the version marker go through one editor, and commit writes them
        // synchronously before returning.
        editor.commit()
    }
}
