/*
 * Translates draft text online into a target language, optionally from a source language. The
 * request runs on the IO dispatcher, is bracketed by live-translation checks on the session, and
 * is formatted with a flag for Uzbek targets.
 */
package helium314.keyboard.latin

import helium314.keyboard.latin.ravon.RavonEditorSession
import helium314.keyboard.latin.ravon.RavonOnlineClient
import helium314.keyboard.latin.utils.prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RavonWritingTools.translateDraft(
    session: RavonEditorSession,
    text: String,
    language: String,
    source: String,
): String {
    checkLiveTranslationAllowed(session)
    val result = withContext(Dispatchers.IO) {
        RavonOnlineClient().transform(
            ime.prefs(),
            text,
            "translate",
            language,
            source = source,
        )
    }
    // Repeats the check after the suspended request, because session state can change while the
    // network call runs.
    checkLiveTranslationAllowed(session)
    return formatOnlineResult(result, language == "uz")
}
