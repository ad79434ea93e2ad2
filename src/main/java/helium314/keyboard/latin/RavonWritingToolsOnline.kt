/*
 * Runs one online transform of the text on the IO dispatcher, then shows the outcome back in the
 * calling coroutine. The outcome is shown only if the coroutine is still active, online help is
 * enabled, incognito is off and the editor session still matches the current connection and
 * editor. Success becomes a preview; failure becomes an alert dialog.
 */
package helium314.keyboard.latin

import android.app.AlertDialog
import helium314.keyboard.latin.ravon.RavonEditorSession
import helium314.keyboard.latin.ravon.RavonOnlineClient
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.requestOnline(
    tools: RavonWritingTools,
    session: RavonEditorSession,
    text: String,
    action: String,
    target: String,
    style: String,
    source: String,
) {
    // runCatching turns a network or client error into a failed Result instead of throwing.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            RavonOnlineClient().transform(
                prefs(tools.ime),
                text,
                action,
                target,
                style,
                source,
            )
        }
    }
    // A cancelled request stops here without touching the UI or clearing tools.request.
    if (!isActive) return
    tools.request = null
    // Онлайн ёрдам ўчирилган ёки инкогнито ёқилган бўлса, панел ёпилади.
    if (prefs(tools.ime).getBoolean("ravon_online_enabled", false) && !Settings.getValues().mIncognitoModeEnabled) {
        // If the text or cursor changed while waiting, the result is dropped and the user is told
        // to reopen the helper.
        if (!session.matches(tools.ime.currentInputConnection, tools.ime.currentInputEditorInfo)) {
            tools.dismiss()
            tools.message("Matn yoki kursor o\u2018zgardi. Yordamchini qayta oching.")
            return@requestOnline
        }
        result.onSuccess { text ->
            tools.preview(session, tools.formatOnlineResult(text, action == "rewrite" || target == "uz"), true)
        }
        result.onFailure { error ->
            AlertDialog.Builder(tools.context)
                .setTitle("Natija olinmadi")
                .setMessage(error.message ?: "Internet aloqasini tekshirib, qayta urinib ko\u2018ring.")
                .setPositiveButton("Yopish", null)
                .create()
                .let(tools::showDialog)
        }
    } else {
        tools.dismiss()
    }
}
