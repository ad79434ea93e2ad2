/*
 * Proposes spelling repairs for whole words. find matches letter runs and skips any that overlap
 * the literal ranges from RavonTextTidying. It looks up each word's RavonWordForm key in a fixed
 * table and renders the replacement in the word's script and casing. apply then writes the
 * returned fixes back into the same text.
 */
package helium314.keyboard.latin.ravon

/** Understands Uzbek and transliteration variants when proposing spelling repairs. */
object RavonSentenceSpelling {
    data class Fix(val range: IntRange, val original: String, val replacement: String)

    /**
     * A word is letters, optionally joined by apostrophe-like marks. It must not touch digits,
     * underscores, @, #, / or hyphens, so handles, tags, paths and hyphenated parts are not
     * matched.
     */
    private val word = Regex("(?<![\\p{L}\\p{N}_@#/-])\\p{L}+(?:['‘’`]\\p{L}+)*(?![\\p{L}\\p{N}_@#/-])")

    private val corrections = mapOf(
        "xam" to "ham",
        "xamma" to "hamma",
        "xozir" to "hozir",
        "raxmat" to "rahmat",
        "muhum" to "muhim",
        "muommo" to "muammo",
        "mumkun" to "mumkin",
        "iltmos" to "iltimos",
        "malumot" to "maʼlumot",
        "etibor" to "eʼtibor",
        "togri" to "toʻgʻri",
        "salmo" to "salom")

    /** Finds spelling repairs in the text, skipping URLs, e-mail addresses and code. */
    fun find(text: String): List<Fix> {
        val literal = RavonTextTidying.literalRanges(text)
        val newLatin = text.any { it in "öğşçÖĞŞÇ" }
        return word.findAll(text).mapNotNull { match ->
            if (literal.any { it.first <= match.range.last && it.last >= match.range.first }) return@mapNotNull null
            val original = match.value
            // Words whose key is not in the table produce no fix.
            val corrected = corrections[RavonWordForm.key(original)] ?: return@mapNotNull null
            val script = when {
                original.any { it in '\u0400'..'\u052F' } -> UzbekTransliterator.Script.CYRILLIC
                // If any of these letters appears anywhere in the text, every fix uses NEW_LATIN,
                // even for words that lack them.
                original.any { it in "öğşçÖĞŞÇ" } || newLatin -> UzbekTransliterator.Script.NEW_LATIN
                else -> UzbekTransliterator.Script.LEGACY_LATIN
            }
            val displayed = UzbekTransliterator.convert(corrected, script)
            val cased = when {
                // An all-caps word gets an all-caps replacement, and a capitalized word gets only
                // its first letter raised.
                original == original.uppercase() -> displayed.uppercase()
                original.first().isUpperCase() && displayed.isNotEmpty() ->
                    displayed[0].uppercaseChar() + displayed.substring(1)
                else -> displayed
            }
            Fix(match.range, original, cased)
        }.toList()
    }

    /**
     * Fixes are applied from last to first so earlier ranges keep their offsets. This expects
     * ascending, non-overlapping ranges, which is how find returns them.
     */
    fun apply(text: String, fixes: List<Fix>): String =
        StringBuilder(text).apply { for (fix in fixes.asReversed()) replace(fix.range.first, fix.range.last + 1, fix.replacement) }.toString()
}
