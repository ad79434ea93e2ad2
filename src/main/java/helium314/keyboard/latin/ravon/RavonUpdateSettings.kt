/*
 * Keeps the time of the last update attempt and the last validated release in shared preferences.
 * cached runs the stored text back through parse and returns null on any failure, including when
 * no metadata is stored.
 */
package helium314.keyboard.latin.ravon

import android.content.Context
import helium314.keyboard.latin.utils.prefs

object RavonUpdateSettings {
    fun cached(context: Context) = runCatching {
        RavonUpdateClient.parse(
            context.prefs().getString("ravon_release_metadata", "").orEmpty(),
        )
    }.getOrNull()

    fun shouldCheck(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        val prefs = context.prefs()
        val last = prefs.getLong("ravon_updates_last_attempt", 0)
        // A check is due only while the option is on. A zero timestamp or a clock earlier than the
        // stored time forces one, for example last 1000 and now 500 gives true; otherwise
        // 86,400,000 ms must have passed.
        return prefs.getBoolean("ravon_check_updates_on_open", false) &&
            (last == 0L || now < last || now - last >= 24 * 60 * 60 * 1000L)
    }

    fun attempted(context: Context) {
        context.prefs().edit()
            .putLong("ravon_updates_last_attempt", System.currentTimeMillis())
            .apply()
    }

    fun remember(context: Context, release: RavonUpdateClient.Release) {
        context.prefs().edit()
            .putString("ravon_release_metadata", release.json())
            .apply()
    }
}
