/*
 * Toolbar keys and the pinned keys shown beside the suggestions, stored as a ';'-separated list.
 */
package helium314.keyboard.latin.utils

import android.content.SharedPreferences

enum class ToolbarKey { RAVON_TOOLS }

enum class ToolbarMode { EXPANDABLE, TOOLBAR_KEYS, SUGGESTION_STRIP, HIDDEN }

const val PREF_PINNED_TOOLBAR_KEYS = "pinned_toolbar_keys"

fun getPinnedKeys(prefs: SharedPreferences): List<ToolbarKey> =
    prefs.getString(PREF_PINNED_TOOLBAR_KEYS, "").orEmpty().split(';')
        .mapNotNull { name -> ToolbarKey.entries.firstOrNull { it.name == name } }

/** Pins [key] once; a key already pinned keeps its place. */
fun addPinnedKey(prefs: SharedPreferences, key: ToolbarKey) {
    val pinned = getPinnedKeys(prefs)
    if (key in pinned) return
    prefs.edit().putString(PREF_PINNED_TOOLBAR_KEYS, (pinned + key).joinToString(";")).apply()
}
