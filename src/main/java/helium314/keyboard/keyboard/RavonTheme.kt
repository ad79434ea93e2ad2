/*
 * Groups four built-in day and night palette pairs under a label and maps stored preference values
 * back to palettes and pairs. The companion indexes every palette by id, which palette lookups and
 * the colour option lists read from. select writes a pair's two ids to the preferences, and
 * selected reads them back.
 */
package helium314.keyboard.keyboard

import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.core.content.edit
import helium314.keyboard.latin.R

/**
 * Curated day and night palette pair applied as one user-facing Ravon theme.
 */
enum class RavonTheme(
    @StringRes val label: Int,
    val day: RavonPalette,
    val night: RavonPalette,
) {
    ORIGINAL(
        R.string.ravon_theme_original,
        RavonPalette("ravon_light", "#193D32", "#E6EBDD",
            "#FCFDF7", "#D4DEC4", "#193D32", "#5C6D5E"),
        RavonPalette("ravon_dark", "#DBF58A", "#17251F",
            "#2A3B31", "#394D3D", "#EFF5E8", "#B9C8B6")),

    OSMON(
        R.string.ravon_theme_osmon,
        RavonPalette("ravon_osmon_light", "#2255A6", "#DEEAF9",
            "#F8FBFF", "#C7DAF3", "#173758", "#405D7F"),
        RavonPalette("ravon_osmon_dark", "#B9DEFF", "#142335",
            "#273C54", "#354F6A", "#F1F7FF", "#BBCEE6")),

    SAHRO(
        R.string.ravon_theme_sahro,
        RavonPalette("ravon_sahro_light", "#87451E", "#F1E3D0",
            "#FFF9ED", "#EBD0AC", "#462B20", "#6C4A32"),
        RavonPalette("ravon_sahro_dark", "#FFD69B", "#2C211B",
            "#43342A", "#594332", "#FFF3E1", "#DBC3A5")),

    OLXORI(
        R.string.ravon_theme_olxori,
        RavonPalette("ravon_olxori_light", "#6D3EA9", "#EAE1F5",
            "#FCF8FF", "#DCC9F0", "#36244C", "#604977"),
        RavonPalette("ravon_olxori_dark", "#E8D0FF", "#271D34",
            "#3C2D4C", "#524061", "#FAF0FF", "#D8C5E7"));

    companion object {
        /**
         * Holds eight palettes in entry order, each day palette followed by its night one; all ids
         * differ, so none overwrites another.
         */
        private val palettes = entries.flatMap { listOf(it.day, it.night) }
            .associateBy { it.id }

        fun palette(id: String) = palettes[id]
        /**
         * Night choices are the four night ids; day choices are all eight ids, day and night
         * alike.
         */
        fun availableColors(isNight: Boolean) = if (isNight) entries.map { it.night.id } else palettes.keys.toList()

        /** Returns the complete pair currently selected through the built-in palettes. */
        fun selected(prefs: SharedPreferences): RavonTheme? {
            // Unset keys fall back to the ORIGINAL ids, so an empty preference store reports
            // ORIGINAL.
            val day = prefs.getString("theme_colors", "ravon_light")
            val night = prefs.getString("theme_colors_night", "ravon_dark")
            // A mixed pair, such as OSMON day with ORIGINAL night, matches no entry and yields
            // null.
            return entries.firstOrNull { it.day.id == day && it.night.id == night }
        }
    }

    /** Applies this complete pair. */
    fun select(prefs: SharedPreferences) {
        // Both ids are written in one edit, so they are stored together.
        prefs.edit {
            putString("theme_colors", day.id)
            putString("theme_colors_night", night.id)
        }
    }
}
