/*
 * The live translation draft's request: one translate call through RavonOnlineClient, off the main thread.
 */
package helium314.keyboard.latin

import android.content.Context
import android.content.SharedPreferences
import helium314.keyboard.latin.ravon.RavonOnlineClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RavonTranslation {
    suspend fun execute(context: Context, prefs: SharedPreferences, text: String, target: String, source: String): String =
        withContext(Dispatchers.IO) { RavonOnlineClient().transform(prefs, text, "translate", target, source = source) }
}
