/*
 * Saves and restores the user's pinned menu actions in one string preference. save writes distinct
 * enum names joined by commas, and read splits them back, turning each name into an action through
 * a lookup built once from the enum entries.
 */
package helium314.keyboard.latin.ravon

import android.content.SharedPreferences

/**
 * Pinned menu actions. The stored format is a comma separated list of enum names.
 */
object RavonPinnedMenu {
    private val actions = RavonMenuAction.entries.associateBy { it.name }

    /**
     * Unknown names are dropped silently, and the result keeps stored order without duplicates.
     */
    fun read(prefs: SharedPreferences): List<RavonMenuAction> =
        (prefs.getString("ravon_pinned_menu", "").orEmpty())
            .split(',')
            .mapNotNull(actions::get)
            .distinct()

    fun save(prefs: SharedPreferences, selected: Collection<RavonMenuAction>) {
        prefs.edit()
            // Join with ',' (no spaces) so read() can split the names back apart.
            .putString("ravon_pinned_menu", selected.distinct().joinToString(",") { it.name })
            .apply()
    }
}
