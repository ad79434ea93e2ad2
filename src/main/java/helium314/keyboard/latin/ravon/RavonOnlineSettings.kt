/*
 * Stores the online flag and the access code that RavonOnlineClient.transform reads. Enabling
 * requires a trimmed code of 24 to 128 letters, digits, underscores or hyphens, and disabling
 * removes the stored code.
 */
package helium314.keyboard.latin.ravon

import android.content.SharedPreferences

object RavonOnlineSettings {
    fun save(prefs: SharedPreferences, enabled: Boolean, code: String) {
        val clean = code.trim()
        require(!enabled || clean.matches(Regex("[A-Za-z0-9_-]{24,128}"))) {
            "Beta ulanish kodini kiriting."
        }
        prefs.edit().apply {
            putBoolean("ravon_online_enabled", enabled)
            if (enabled) putString("ravon_online_code", clean) else remove("ravon_online_code")
        }.commit()
    }
}
