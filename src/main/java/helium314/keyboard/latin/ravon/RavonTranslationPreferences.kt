/*
 * Stores the translation direction as a "source:target" code in one preference and accepts only
 * codes listed in options.
 */
package helium314.keyboard.latin.ravon

import android.content.SharedPreferences

/**
 * Stored translation direction, always one of the explicit source:target pairs in [options].
 */
object RavonTranslationPreferences {
    val options = listOf(
        "uz:en" to "O‘zbekcha → Inglizcha",
        "uz:ru" to "O‘zbekcha → Ruscha",
        "en:uz" to "Inglizcha → O‘zbekcha",
        "ru:uz" to "Ruscha → O‘zbekcha")

    /**
     * An unset, null or unlisted stored value falls back to uz:en.
     */
    fun selected(prefs: SharedPreferences): String =
        prefs.getString("ravon_translation_direction", "uz:en")
            ?.takeIf { code -> options.any { it.first == code } } ?: "uz:en"

    fun remember(prefs: SharedPreferences, source: String, target: String) {
        val code = "$source:$target"
        // Throws IllegalArgumentException for an unlisted pair, such as en:ru, before anything is
        // written.
        require(options.any { it.first == code })
        prefs.edit().putString("ravon_translation_direction", code).apply()
    }

    /**
     * Returns true once any value is stored, even one that selected would reject.
     */
    fun hasChoice(prefs: SharedPreferences): Boolean = prefs.contains("ravon_translation_direction")
}
