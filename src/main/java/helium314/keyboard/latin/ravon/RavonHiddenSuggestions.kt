/*
 * Keeps a preference-backed set of hidden suggestion keys made with RavonWordForm.key, and calls
 * RavonPersonalLexicon.suggestionsChanged after each write.
 */
package helium314.keyboard.latin.ravon

import android.content.Context
import helium314.keyboard.latin.utils.prefs

internal object RavonHiddenSuggestions {
    fun all(context: Context): Set<String> =
        context.prefs().getStringSet("ravon_hidden_suggestions", emptySet())!!.toSet()

    @JvmStatic
    fun contains(context: Context, word: String): Boolean =
        RavonWordForm.key(word) in all(context)

    @JvmStatic
    fun hide(context: Context, word: String): Boolean {
        // Words that fail RavonWordForm.valid are accepted only if they are bundled phrases.
        if (!RavonWordForm.valid(word) && !RavonUzbekDictionary.isBundledPhrase(word)) return false
        val values = all(context).toMutableSet()
        val key = RavonWordForm.key(word)
        // At 500 keys new words are refused, but re-hiding a word that is already present still
        // succeeds.
        if (key !in values && values.size >= 500) return false
        values.add(key)
        context.prefs().edit().putStringSet("ravon_hidden_suggestions", values).apply()
        RavonPersonalLexicon.suggestionsChanged()
        return true
    }

    fun restore(context: Context, word: String) {
        context.prefs().edit()
            .putStringSet(
                "ravon_hidden_suggestions",
                all(context) - RavonWordForm.key(word)
            )
            .apply()
        RavonPersonalLexicon.suggestionsChanged()
    }
}
