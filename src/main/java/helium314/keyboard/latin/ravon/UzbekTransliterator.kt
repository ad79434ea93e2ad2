/*
 * Converts Uzbek words between legacy Latin, new Latin and Cyrillic, while URLs and e-mail
 * addresses pass through unchanged. convert splits the text into tokens and first brings each word
 * to legacy Latin with toLegacy, whatever script it was in, then hands it to toNew or toCyrillic
 * for the target script. caseLike copies the source capitalisation onto each replacement:
 * whole-word capitals or only an initial capital. The object keeps no mutable state; its tables
 * are fixed.
 */
package helium314.keyboard.latin.ravon

object UzbekTransliterator {

    /**
     * NEW_LATIN writes the single letters ö, ğ, ş and ç where LEGACY_LATIN writes oʻ, gʻ, sh and
     * ch, as toNew shows.
     */
    enum class Script {
        LEGACY_LATIN,
        NEW_LATIN,
        CYRILLIC
    }

    // URLs and e-mail addresses are matched so they can be left untouched; only plain words are converted
    private val tokens = Regex("""https?://[^\s]+|www\.[^\s]+|[\p{L}\d_.+%-]+@[\p{L}\d.-]+\.[\p{L}]{2,}|[\p{L}ʻʼ'‘’`]+""", RegexOption.IGNORE_CASE)
    /**
     * Any of these marks after o or g counts as the modifier sign, and the token regex includes
     * them, so a word such as oʻqish stays one token.
     */
    private const val apostrophes = "ʻʼ'‘’`"

    /**
     * Keys are lowercase only, so callers lowercase before lookup. ь maps to an empty string and
     * is dropped, and ц, е and с are resolved in toLegacy before this table is consulted.
     */
    private val cyrillic = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'ё' to "yo",
        'ж' to "j", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l",
        'м' to "m", 'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s",
        'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "x", 'ч' to "ch", 'ш' to "sh",
        'ъ' to "ʼ", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya", 'ў' to "oʻ",
        'қ' to "q", 'ғ' to "gʻ", 'ҳ' to "h"
    )

    // single Latin letters mapped one-to-one onto Cyrillic letters
    private val latin = "abvgdji yklmnoprstufxqhz".replace(" ", "")
        .zip("абвгджи йклмнопрстуфхқҳз".replace(" ", "")).toMap()

    // words whose Cyrillic spelling can't be derived letter by letter
    private val exceptions = mapOf(
        "sentabr" to "сентябрь",
        "oktabr" to "октябрь",
        "konveyer" to "конвейер",
        "sirk" to "цирк",
        "sement" to "цемент",
        "sex" to "цех",
        "konsert" to "концерт"
    )

    /**
     * Any other layout name, or null, gives null.
     */
    internal fun scriptForLayout(layout: String?): Script? = when (layout) {
        "uzbek" -> Script.LEGACY_LATIN
        "uzbek_new", "uzbek_new_wide" -> Script.NEW_LATIN
        "uzbek_cyrillic" -> Script.CYRILLIC
        else -> null
    }

    /**
     * Because every word passes through legacy Latin first, input can be in any of the three
     * scripts. For example, "ўқиш" becomes "oʻqish", which NEW_LATIN turns into "öqiş".
     */
    fun convert(text: String, target: Script): String = tokens.replace(text) { match ->
        val token = match.value
        if (token.contains('@') || token.contains("://") || token.startsWith("www.", true)) {
            token
        } else {
            val legacy = toLegacy(token)
            when (target) {
                Script.LEGACY_LATIN -> legacy
                Script.NEW_LATIN -> toNew(legacy)
                Script.CYRILLIC -> toCyrillic(legacy)
            }
        }
    }

    /**
     * allCaps needs more than one letter, so a lone capital such as "Ш" counts as an initial
     * capital: "sh" becomes "Sh", not "SH".
     */
    private fun caseLike(value: String, source: String, allCaps: Boolean = source.filter { it.isLetter() }.let { it.length > 1 && it.all { ch -> ch.isUpperCase() } }): String = when {
        allCaps -> value.uppercase()
        source.firstOrNull()?.isUpperCase() == true && value.isNotEmpty() -> value[0].uppercaseChar() + value.substring(1)
        else -> value
    }

    private fun toLegacy(word: String): String {
        val lower = word.lowercase()
        // Reverse lookup into exceptions, case-insensitive: "Цирк" gives "Sirk".
        exceptions.entries.firstOrNull { it.value == lower }?.let { return caseLike(it.key, word) }
        // This is computed over the whole word, so each letter of "ШАХАР" becomes capitals ("SH")
        // rather than "Sh".
        val allCaps = word.filter { it.isLetter() }.let { it.length > 1 && it.all { ch -> ch.isUpperCase() } }
        val sb = StringBuilder()
        for (i in word.indices) {
            val ch = word[i]
            // ц becomes "ts" after a vowel and "s" otherwise. е becomes "ye" at the start of a
            // word or after a vowel, ъ or ь. с before ҳ becomes "sʼ" so it is not read back as sh.
            // Characters found in no table, including Latin letters, pass through unchanged.
            val value = when (ch.lowercaseChar()) {
                'ц' -> if (i > 0 && lower[i - 1] in "аеёиоуўэюя") "ts" else "s"
                'ç' -> "ch"
                'ş' -> "sh"
                'ö', 'ө' -> "oʻ"
                'ğ' -> "gʻ"
                'е' -> if (i == 0 || lower[i - 1] in "аеёиоуўэюяъь") "ye" else "e"
                'с' -> if (lower.getOrNull(i + 1) == 'ҳ') "sʼ" else "s"
                else -> cyrillic[ch.lowercaseChar()] ?: ch.toString()
            }
            sb.append(caseLike(value, ch.toString(), allCaps))
        }
        return sb.toString()
    }

    private fun toNew(word: String): String {
        val lower = word.lowercase()
        val sb = StringBuilder()
        var i = 0
        while (i < word.length) {
            val current = lower[i]
            val next = lower.getOrNull(i + 1)
            val replacement = when {
                // Each match consumes two characters. A two-letter source written in capitals,
                // such as "SH", gives "Ş" through caseLike. The "sʼh" produced for сҳ has a mark
                // in the middle, so it is left as it is.
                current == 'o' && next != null && next in apostrophes -> "ö"
                current == 'g' && next != null && next in apostrophes -> "ğ"
                current == 's' && next == 'h' -> "ş"
                current == 'c' && next == 'h' -> "ç"
                else -> null
            }
            if (replacement != null) {
                val original = word.substring(i, i + 2)
                sb.append(caseLike(replacement, original))
                i += 2
            } else {
                sb.append(word[i])
                i += 1
            }
        }
        return sb.toString()
    }

    private fun toCyrillic(word: String): String {
        val lower = word.lowercase()
        // Forward lookup of the legacy Latin spelling, for example "sex" gives "цех".
        exceptions[lower]?.let { return caseLike(it, word) }
        val allCaps = word.filter { it.isLetter() }.let { it.length > 1 && it.all { ch -> ch.isUpperCase() } }
        val sb = StringBuilder()
        var i = 0
        while (i < word.length) {
            val current = lower[i]
            val next = lower.getOrNull(i + 1)
            var span = 1
            val value = when {
                // This reverses toLegacy's "sʼ" marker. Without it, s, the apostrophe and h would
                // become с, ъ and ҳ.
                current == 's' && next != null && next in apostrophes && lower.getOrNull(i + 2) == 'h' -> {
                    span = 3
                    "сҳ"
                }
                current == 'o' && next != null && next in apostrophes -> {
                    span = 2
                    "ў"
                }
                current == 'g' && next != null && next in apostrophes -> {
                    span = 2
                    "ғ"
                }
                current == 's' && next == 'h' -> {
                    span = 2
                    "ш"
                }
                current == 'c' && next == 'h' -> {
                    span = 2
                    "ч"
                }
                // Only ye, yo, yu and ya merge into one iotated letter. Any other y+letter pair
                // falls through to the single-letter table.
                current == 'y' && next in listOf('e', 'o', 'u', 'a') -> {
                    span = 2
                    mapOf('e' to "е", 'o' to "ё", 'u' to "ю", 'a' to "я")[next]!!
                }
                // e at the start of a word or after a consonant gives "е". After a vowel or ʻ it
                // gives "э", so "ae" becomes "аэ".
                current == 'e' -> if (i == 0 || lower[i - 1] !in "aeiouʻ") "е" else "э"
                // Marks still left after the oʻ and gʻ rules become the hard sign.
                current in apostrophes -> "ъ"
                else -> latin[current]?.toString() ?: word[i].toString()
            }
            // A span longer than one is set only after its later characters have been checked to
            // exist, so this substring stays within the word.
            val original = word.substring(i, i + span)
            // a multi-letter span written in capitals is converted to capitals as a whole
            val isAllCapsSpan = allCaps || (span > 1 && original.filter { it.isLetter() }.all { it.isUpperCase() })
            sb.append(caseLike(value, original, isAllCapsSpan))
            i += span
        }
        return sb.toString()
    }
}
