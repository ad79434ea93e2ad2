/*
 * Normalizes a word into a lookup key, checks whether it is a plausible word, and converts it to
 * the new Latin script.
 */
package helium314.keyboard.latin.ravon

object RavonWordForm {
    /**
     * Case folding comes before the replacements, so an uppercase G' also becomes gʻ. After o or
     * g, an apostrophe variant turns into ʻ; anywhere else it turns into ʼ, as in ma'no becoming
     * maʼno.
     */
    fun key(word: String): String = UzbekTransliterator
        .convert(word, UzbekTransliterator.Script.LEGACY_LATIN)
        .lowercase()
        .replace(Regex("([og])['‘’`ʼ]"), "$1ʻ")
        .replace(Regex("['‘’`]"), "ʼ")

    fun valid(word: String): Boolean = word.length in 2..40 &&
        word.first().isLetter() && word.last().isLetter() &&
        word.all { it.isLetter() || it in "ʻʼ'‘’`" }

    fun newLatin(word: String): String = UzbekTransliterator
        .convert(word, UzbekTransliterator.Script.NEW_LATIN)
}
