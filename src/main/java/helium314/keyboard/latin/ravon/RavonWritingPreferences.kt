/*
 * Pins the writing tools toolbar key once. The version marker stops later calls from pinning it
 * again after a user removes it, and commit writes the marker synchronously.
 */
package helium314.keyboard.latin.ravon

import android.content.SharedPreferences
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.latin.utils.addPinnedKey

object RavonWritingPreferences {
    fun upgrade(prefs: SharedPreferences) {
        if (prefs.getInt("ravon_writing_tools_version", 0) >= 1) return
        addPinnedKey(prefs, ToolbarKey.RAVON_TOOLS)
        prefs.edit().putInt("ravon_writing_tools_version", 1).commit()
    }
}
