/*
 * Decides whether a Latin word typed on an Uzbek layout should be replaced by its form in that
 * layout's Latin script, and converts standalone Uzbek Cyrillic words to the new Latin script.
 * Users can opt words out through an exception set kept in shared preferences under one key, read
 * and rewritten while holding a lock on the preferences object. Latin replacement checks the
 * active subtype's script first, then the word's shape and the bundled dictionary. Both
 * replacement paths finally require the word to stand alone at the cursor, judged from the text
 * around it.
 */
package helium314.keyboard.latin.ravon

import android.content.Context
import android.content.SharedPreferences
import helium314.keyboard.latin.RichInputConnection
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.utils.prefs

/** Converts typed Latin words to the Latin script of the active Uzbek layout. */
object RavonLatinTyping {
    /**
     * Whole-word pattern: 2 to 40 characters drawn from ASCII letters, a few extra Latin letters
     * and several apostrophe forms, so digits, hyphens and spaces never match.
     */
    private val latinWord = Regex("[A-Za-zÖöĞğŞşÇçʻʼ'‘’`]{2,40}")

    fun exceptions(context: Context): Set<String> = exceptions(context.prefs())

    internal fun exceptions(prefs: SharedPreferences): Set<String> =
        prefs.getStringSet("ravon_latin_exceptions", emptySet()).orEmpty()

    /**
     * Both the pattern and the stored set are checked, and the lookup uses the normalized key, the
     * same form that addException stores.
     */
    @JvmStatic
    fun isException(context: Context, word: String): Boolean = latinWord.matches(word) && exceptions(context).contains(RavonWordForm.key(word))

    @JvmStatic
    fun addException(context: Context, word: String): Boolean {
        // Words that yield no key are refused with false, and nothing is written.
        val exception = exceptionKey(word) ?: return false
        val preferences = context.prefs()
        // Locking makes the read, modify and write of the set a single step with respect to
        // removeException on the same preferences object.
        synchronized(preferences) {
            val current = exceptions(preferences)
            // A word already present returns true without writing, so the 500 cap only blocks new
            // entries.
            if (exception !in current) {
                // at most 500 stored exceptions
                if (current.size >= 500) return false
                // A new set is built with plus instead of changing the set returned by
                // getStringSet, which Android forbids modifying.
                preferences.edit().putStringSet("ravon_latin_exceptions", current + exception).apply()
            }
            return true
        }
    }

    /**
     * Yields a key only when the trimmed word matches the pattern, starts with a letter (so a
     * leading apostrophe such as "ʻx" is rejected) and its key still has at least
     * MIN_FOREIGN_WORD_LENGTH letters.
     */
    internal fun exceptionKey(word: String): String? {
        val value = word.trim()
        return value.takeIf { latinWord.matches(it) && it.first().isLetter() }
            ?.let { RavonWordForm.key(it) }
            ?.takeIf { it.count(Char::isLetter) >= MIN_FOREIGN_WORD_LENGTH }
    }

    /**
     * Unlike addException, the word is not checked against the pattern; removing a key that is
     * absent rewrites the set unchanged.
     */
    fun removeException(context: Context, word: String) {
        val preferences = context.prefs()
        synchronized(preferences) {
            preferences.edit()
                .putStringSet("ravon_latin_exceptions", exceptions(preferences) - RavonWordForm.key(word))
                .apply()
        }
    }

    /** Returns the script of the active Uzbek layout, or null when it is Cyrillic or not Uzbek. */
    @JvmStatic
    fun target(): UzbekTransliterator.Script? =
        activeUzbekScript()?.takeIf { it != UzbekTransliterator.Script.CYRILLIC }

    @JvmStatic
    fun isUzbekCyrillicLayout(): Boolean = activeUzbekScript() == UzbekTransliterator.Script.CYRILLIC

    /**
     * Returns null for any non-Uzbek subtype; for Uzbek, the result comes from the main layout
     * name and may itself be null.
     */
    private fun activeUzbekScript(): UzbekTransliterator.Script? {
        val subtype = RichInputMethodManager.getInstance().currentSubtype
        if (subtype.locale.language != "uz") return null
        return UzbekTransliterator.scriptForLayout(subtype.mainLayoutName)
    }

    /**
     * Returns null unless the conversion changes the word and the original is a bundled dictionary
     * word; the input connection is queried last, after the cheaper checks.
     */
    @JvmStatic
    fun replacement(context: Context, connection: RichInputConnection, word: String): String? {
        val script = target() ?: return null
        if (!latinWord.matches(word)) return null
        val converted = UzbekTransliterator.convert(word, script)
        return converted.takeIf {
            it != word && RavonUzbekDictionary.isBundledWord(context, word)
        }?.takeIf { isStandaloneWord(connection, word) }
    }

    /**
     * Converts a standalone word made only of Uzbek Cyrillic letters to the new
     * Latin script; limited to words of up to 80 characters.
     */
    @JvmStatic
    fun cyrillicReplacement(connection: RichInputConnection, word: String): String? {
        // Empty words and words longer than 80 characters are rejected.
        if (word.length !in 1..80) return null
        // Each character is lowercased before the lookup, so capitalized Cyrillic words pass,
        // while any digit or punctuation mark rejects the word.
        if (word.any { it.lowercaseChar() !in UZBEK_CYRILLIC_LETTERS }) return null
        if (!isStandaloneWord(connection, word)) return null
        return UzbekTransliterator.convert(word, UzbekTransliterator.Script.NEW_LATIN)
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Reads one character more than the word before the cursor. With "salom" and the text
     * "xsalom", the extra character "x" is not whitespace, so the result is false. At the start of
     * the text the extra character is missing and the word passes. After the cursor, end of text
     * counts as standalone, but a null reply from the connection returns false.
     */
    private fun isStandaloneWord(connection: RichInputConnection, word: String): Boolean {
        val before = connection.getTextBeforeCursor(word.length + 1, 0)?.toString() ?: return false
        if (!before.endsWith(word) || before.length > word.length && !before.first().isWhitespace()) return false
        val after = connection.getTextAfterCursor(1, 0) ?: return false
        return after.firstOrNull()?.isWhitespace() ?: true
    }

    /**
     * Minimum number of letters in an exception key.
     */
    private const val MIN_FOREIGN_WORD_LENGTH = 2
    private val UZBEK_CYRILLIC_LETTERS = setOf(
        'а', 'б', 'в', 'г', 'д', 'е', 'ё', 'ж', 'з', 'и', 'й', 'к', 'л', 'м', 'н', 'о',
        'п', 'р', 'с', 'т', 'у', 'ф', 'х', 'ц', 'ч', 'ш', 'ъ', 'ь', 'э', 'ю', 'я', 'ў',
        'қ', 'ғ', 'ҳ',
    )
}
