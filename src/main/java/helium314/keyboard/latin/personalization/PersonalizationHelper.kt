/*
 * The typing history: words the service saw committed, kept apart from the personal lexicon, so
 * that forgetting a word removes it from both.
 */
package helium314.keyboard.latin.personalization

import android.content.Context
import helium314.keyboard.latin.utils.prefs

object PersonalizationHelper {
    private const val KEY = "uzbek_history_words"

    @JvmStatic
    fun history(context: Context): Set<String> = context.prefs().getStringSet(KEY, emptySet())!!.toSet()

    @JvmStatic
    fun addUzbekHistoryWord(context: Context, word: String) {
        context.prefs().edit().putStringSet(KEY, history(context) + word).apply()
    }

    /** Removes every given spelling from the history. */
    @JvmStatic
    fun removeUzbekHistoryWords(context: Context, words: Array<String>) {
        context.prefs().edit().putStringSet(KEY, history(context) - words.toSet()).apply()
    }
}
