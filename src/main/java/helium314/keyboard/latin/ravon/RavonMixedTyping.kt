/*
 * Suggests Uzbek words to follow English or Russian work terms and adds opted-in English and
 * Russian locales as secondary locales. The first character of a term picks the Russian or English
 * table, and a table is used only while that language's preference flag is on. nextWords either
 * looks the exact term up when there is Uzbek context or strips an Uzbek case suffix and answers
 * with a fixed list chosen by that suffix. The same two preference keys control both the
 * suggestions and secondaryLocales.
 */
package helium314.keyboard.latin.ravon

import android.content.SharedPreferences
import helium314.keyboard.latin.utils.getSecondaryLocales
import java.util.Locale

/**
 * Uzbek continuation suggestions after English or Russian terms, each language
 * enabled separately in the preferences.
 */
object RavonMixedTyping {
    /**
     * Shared continuation lists, each reused by several terms in the two tables below.
     */
    private val event = listOf("bor", "boʻladi", "boshlanadi")
    private val call = listOf("qilamiz", "boʻladi", "qilaman")
    private val document = listOf("tayyor", "yuboring", "kerak")

    private val englishContinuations = mapOf(
        "meeting" to event,
        "demo" to event,
        "call" to call,
        "zoom" to call,
        "deadline" to listOf("qachon", "bor", "ertaga"),
        "report" to document,
        "feedback" to listOf("bering", "beraman", "kerak"),
        "update" to listOf("chiqdi", "bor", "qilamiz"),
    )

    private val russianContinuations = mapOf(
        "встреча" to event,
        "совещание" to event,
        "созвон" to call,
        "отчёт" to document,
        "отчет" to document,
        "документ" to document,
        "дедлайн" to listOf("qachon", "bor", "ertaga"),
        "презентация" to event,
    )

    /**
     * Each ending lists its Latin and Cyrillic spellings; suffixed tries the entries and their
     * suffixes in declaration order and stops at the first match.
     */
    private enum class Ending(vararg val suffixes: String) {
        UNTIL("gacha", "kacha", "qacha", "гача", "кача", "қача"),
        TO("ga", "ka", "qa", "га", "ка", "қа"),
        FROM("dan", "дан"),
        AT("da", "да"),
        OF("ning", "нинг"),
        OBJECT("ni", "ни"),
    }

    /**
     * Only "en" and "ru" have flags, both off by default; any other language code gives false.
     */
    fun enabled(prefs: SharedPreferences, language: String): Boolean = when (language) {
        "en" -> prefs.getBoolean("ravon_mixed_english", false)
        "ru" -> prefs.getBoolean("ravon_mixed_russian", false)
        else -> false
    }

    /**
     * Suggests Uzbek words to follow [word] when its language is enabled. With
     * Uzbek context an exact known term is used; otherwise the word must be a
     * known term carrying an Uzbek suffix, and the suffix picks the suggestions.
     */
    fun nextWords(
        prefs: SharedPreferences,
        word: String,
        hasUzbekContext: Boolean,
    ): List<String> {
        // Lowercasing lets "Meeting" find the "meeting" entry.
        val key = word.lowercase()
        // An empty list here means the term's language is switched off.
        val map = preferredContinuations(prefs, key) ?: return emptyList()
        // If Uzbek context is present but the term is not an exact key, control falls through to
        // the suffix path.
        if (hasUzbekContext) map[key]?.let { return it }
        // Example: "meetingga" does not end with any UNTIL suffix but ends with "ga", leaving the
        // stem "meeting" with TO, so the answer is boraman, kechikaman, qatnashaman.
        val (stem, ending) = suffixed(key) ?: return emptyList()
        // The stem must be a key in the same table that the first character selected.
        if (stem !in map) return emptyList()
        return when (ending) {
            Ending.TO -> listOf("boraman", "kechikaman", "qatnashaman")
            Ending.AT -> listOf("boʻlaman", "qatnashaman", "aytaman")
            Ending.UNTIL -> listOf("ulguramiz", "bitiraman", "tayyorlayman")
            Ending.FROM -> listOf("keyin", "oldin", "soʻng")
            Ending.OF -> listOf("vaqti", "sanasi", "boshlanishi")
            Ending.OBJECT -> listOf("kutaman", "yuboring", "koʻrdim")
        }
    }

    /**
     * Returns only the stripped stem and does not check whether it is a known term.
     */
    internal fun stemOfSuffixedWord(word: String): String? = suffixed(word)?.first

    /**
     * Unlike nextWords, the word is not lowercased here, so the caller must pass lowercase text;
     * the result is false while the language is off.
     */
    internal fun isKnownTerm(prefs: SharedPreferences, word: String): Boolean {
        return preferredContinuations(prefs, word)?.containsKey(word) == true
    }

    private fun preferredContinuations(prefs: SharedPreferences, word: String): Map<String, List<String>>? {
        // Cyrillic and Cyrillic Supplement blocks
        val russian = word.firstOrNull()?.code?.let { it in 0x0400..0x052F } ?: false
        return if (russian) {
            russianContinuations.takeIf {
                enabled(prefs, "ru")
            }
        } else {
            englishContinuations.takeIf {
                enabled(prefs, "en")
            }
        }
    }

    /**
     * For an Uzbek main locale, adds the opted-in English and Russian locales to
     * the configured secondary locales unless a locale of that language is present.
     */
    @JvmStatic
    fun secondaryLocales(main: Locale, extraValues: String, prefs: SharedPreferences): List<Locale> {
        val locales = getSecondaryLocales(extraValues)
        if (main.language != "uz") return locales
        val mutable = locales.toMutableList()
        // Locale.US is added only if no English locale is configured already, which keeps the list
        // free of a second English entry.
        if (prefs.getBoolean("ravon_mixed_english", false) &&
            mutable.none { it.language == "en" }
        ) mutable.add(Locale.US)
        // The Russian check mirrors the English one, adding a plain "ru" locale.
        if (prefs.getBoolean("ravon_mixed_russian", false) &&
            mutable.none { it.language == "ru" }
        ) mutable.add(Locale.forLanguageTag("ru"))
        return mutable
    }

    private fun suffixed(word: String): Pair<String, Ending>? {
        for (ending in Ending.entries) {
            for (suffix in ending.suffixes) {
                // At least three characters must remain: "demoda" gives "demo" with AT, while
                // "oga" is left unsplit.
                if (word.length - suffix.length >= 3 && word.endsWith(suffix)) {
                    return word.dropLast(suffix.length) to ending
                }
            }
        }
        // Null when no suffix fits; the caller treats this as no suggestions.
        return null
    }
}
