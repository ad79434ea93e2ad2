/*
 * Fixes spacing around punctuation in two regex passes. Each pattern begins with the same
 * alternatives for fenced and inline code, URLs, bare domains and e-mail addresses. Those matches
 * are returned unchanged, so edits happen only outside them. literalRanges gives the same spans to
 * the spelling code.
 */
package helium314.keyboard.latin.ravon

/**
 * Repairs spacing mistakes around punctuation. The scanner preserves URLs,
 * e-mail addresses, and code while ignoring decimal numbers such as `3.14`.
 */
object RavonTextTidying {
    /**
     * Group 1 is spaces or tabs before , . ! ? ; or :, and group 2 is two or more spaces between
     * non-space characters.
     */
    private val whitespace = Regex(
        "(?s:```.*?(?:```|\\z))|`[^`\\r\\n]*(?:`|(?=\\R|\\z))|" +
            "(?i:[a-z][a-z0-9+.-]*://\\S+|(?:[a-z0-9-]+\\.)+[a-z]{2,}(?:[/#?]\\S*)?)|" +
            "[\\p{L}\\p{N}._%+-]+@[\\p{L}\\p{N}.-]+|" +
            "((?<=\\S)[\\p{Zs}\\t]+(?=[,.!?;:]))|((?<=\\S)[\\p{Zs}\\t]{2,}(?=\\S))")

    /**
     * Group 1 is punctuation after a letter or digit that a letter directly follows. The period is
     * excluded, and the lookahead needs a letter, so "3.14" and "12:30" stay intact while "ha,ok"
     * becomes "ha, ok".
     */
    private val separators = Regex(
        "(?s:```.*?(?:```|\\z))|`[^`\\r\\n]*(?:`|(?=\\R|\\z))|" +
            "(?i:[a-z][a-z0-9+.-]*://\\S+|(?:[a-z0-9-]+\\.)+[a-z]{2,}(?:[/#?]\\S*)?)|" +
            "[\\p{L}\\p{N}._%+-]+@[\\p{L}\\p{N}.-]+|" +
            "((?<=[\\p{L}\\p{N}])[,!?;:]+)(?=\\p{L})")

    private val literals = Regex(
        "(?s:```.*?(?:```|\\z))|`[^`\\r\\n]*(?:`|(?=\\R|\\z))|" +
            "(?i:[a-z][a-z0-9+.-]*://\\S+|(?:[a-z0-9-]+\\.)+[a-z]{2,}(?:[/#?]\\S*)?)|" +
            "[\\p{L}\\p{N}._%+-]+@[\\p{L}\\p{N}.-]+")

    /** Returns ranges that spelling repairs must never edit. */
    internal fun literalRanges(text: String): List<IntRange> =
        literals.findAll(text).map { it.range }.toList()

    fun tidy(text: String): String {
        val spacingFixed = whitespace.replace(text) { match ->
            when {
                // For example, "ha , ok" becomes "ha, ok" and "a   b" becomes "a b".
                match.groups[1] != null -> ""
                match.groups[2] != null -> " "
                else -> match.value
            }
        }
        // Keep timestamps/decimals intact. Only insert a space when prose follows the mark.
        return separators.replace(spacingFixed) { match ->
            if (match.groups[1] != null) "${match.value} " else match.value
        }
    }
}
