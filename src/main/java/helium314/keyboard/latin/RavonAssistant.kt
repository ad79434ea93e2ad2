/*
 * The R menu's online rewrite and translation: one request through RavonOnlineClient with this context's preferences.
 */
package helium314.keyboard.latin

import android.content.Context
import helium314.keyboard.latin.ravon.RavonOnlineClient
import helium314.keyboard.latin.utils.prefs

class RavonAssistant(private val context: Context) {
    fun execute(text: String, action: String, targetLanguage: String, rewriteStyle: String, sourceLanguage: String): String =
        RavonOnlineClient().transform(context.prefs(), text, action, targetLanguage, rewriteStyle, sourceLanguage)
}
