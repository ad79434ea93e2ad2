/*
 * Supplies Uzbek suggestions from bundled asset word lists, a personal lexicon, topical
 * dictionaries and fixed next-word tables. getSuggestions reduces the typed word to a canonical
 * key with RavonWordForm.key and gathers predictions, prefix completions and one-edit spelling
 * corrections. It merges in personal matches, drops hidden words and scores each candidate by
 * bonus tiers. Each candidate is then rendered in the target script, and the best eight are
 * returned. The bundled vocabulary is built once per process and shared by every instance and by
 * the companion's isBundledWord lookup.
 */
package helium314.keyboard.latin.ravon

import android.content.Context
import helium314.keyboard.latin.NgramContext
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import helium314.keyboard.latin.common.ComposedData
import helium314.keyboard.latin.dictionary.Dictionary
import helium314.keyboard.latin.settings.SettingsValuesForSuggestion
import helium314.keyboard.latin.utils.prefs
import java.util.Locale
import kotlin.math.abs

/**
 * Offline Uzbek dictionary backed by bundled word lists, suggesting in Latin or Cyrillic script.
 */
class RavonUzbekDictionary(private val appContext: Context, locale: Locale) :
    Dictionary("ravon_uzbek", locale) {
    /**
     * True only when the locale's script is exactly "Cyrl"; the target script is then always
     * CYRILLIC, whatever was typed.
     */
    private val cyrillicLayout = locale.script == "Cyrl"
    private val vocabulary = bundledVocabulary(appContext)
    /**
     * A failure while waiting for the lexicon is swallowed, and the instance is still used as is.
     */
    private val personal = RavonPersonalLexicon.getInstance(appContext).also { runCatching { it.awaitIdle() } }

    /**
     * Known means the canonical key is bundled or in an enabled topic dictionary, or, while
     * personalization is visible, the personal lexicon marks the word established.
     */
    override fun isInDictionary(word: String): Boolean = isBundledWord(appContext, word) ||
        (RavonPersonalization.visible(appContext) && personal.stats(word)?.established == true)
    /**
     * Every known word gets the same fixed frequency of 180, and unknown words get -1.
     */
    override fun getFrequency(word: String): Int = if (isInDictionary(word)) 180 else -1

    override fun getSuggestions(
        data: ComposedData,
        context: NgramContext,
        proximity: Long,
        settings: SettingsValuesForSuggestion,
        session: Int,
        weight: Float,
        modelWeight: FloatArray
    ): ArrayList<SuggestedWordInfo> {
        // Gesture input and words longer than 40 characters yield no suggestions.
        if (data.mIsBatchMode || data.mTypedWord.length > 40) return ArrayList()
        val typedRaw = data.mTypedWord
        val typed = canonical(typedRaw)
        // Any character in the key other than a letter or the two modifier apostrophes U+02BB and
        // U+02BC, such as a digit, cancels all suggestions.
        if (typed.any { !it.isLetter() && it != '\u02BB' && it != '\u02BC' }) return ArrayList()
        val target =
            if (!cyrillicLayout) {
                // Order matters: any of ö, ğ, ş or ç forces NEW_LATIN before apostrophe-like
                // characters can force LEGACY_LATIN. Only when neither occurs does the current
                // layout decide.
                if (typedRaw.any { it.lowercaseChar() in "öğşç" }) UzbekTransliterator.Script.NEW_LATIN
                else if (typedRaw.any { it in "ʻʼ'‘’`" }) UzbekTransliterator.Script.LEGACY_LATIN
                else if (UzbekTransliterator.scriptForLayout(RichInputMethodManager.getInstance().currentSubtype.mainLayoutName)
                    == UzbekTransliterator.Script.NEW_LATIN
                ) UzbekTransliterator.Script.NEW_LATIN
                else UzbekTransliterator.Script.LEGACY_LATIN
            } else UzbekTransliterator.Script.CYRILLIC
        val established = RavonPersonalization.visible(appContext)
        val previous = context.getNthPrevWord(1)?.toString()
        // A whole phrase is offered only before anything is typed. For example, after "faylni" it
        // is "qayta yuboring".
        val phrase = if (previous != null && typed.isEmpty()) NEXT_PHRASES[canonical(previous)] else null
        val personalMatches = if (established) personal.matches(typed, previous) else emptyList()
        // The flag passed on is true only when the word two back has a bundled key.
        val mixed = previous?.let {
            RavonMixedTyping.nextWords(
                prefs(appContext), it,
                context.getNthPrevWord(2)?.let { earlier -> vocabulary.known.contains(canonical(earlier.toString())) } == true
            )
        }.orEmpty()
        // Non-empty mixed-typing results replace the fixed NEXT_WORDS list entirely rather than
        // adding to it.
        val next = mixed.ifEmpty { previous?.let { NEXT_WORDS[canonical(it)] }.orEmpty() }
        val baseCandidates = if (typed.isEmpty())
            // For empty input the order is phrase, next words, then core words, deduplicated and
            // capped at six, all marked as predictions.
            listOfNotNull(phrase).plus(next).plus(vocabulary.core.take(6)).distinct().take(6).map { Candidate(it, SuggestedWordInfo.KIND_PREDICTION) }
        else {
            val topical = RavonTopicDictionaries.completions(prefs(appContext), typed)
            // Next words matching the prefix come first, then topical and then bundled
            // completions; deduplication by key keeps the first. A candidate whose key equals the
            // typed key is marked as a correction.
            val completions = (next.filter { canonical(it).startsWith(typed) } + topical + completions(typed)).distinctBy(::canonical)
                .map { Candidate(it, if (canonical(it) == typed) SuggestedWordInfo.KIND_CORRECTION else SuggestedWordInfo.KIND_COMPLETION) }
            // Spelling corrections are searched only when fewer than three completions exist, at
            // least four letters are typed, and the key is neither bundled nor topical. On a Latin
            // layout, no Cyrillic letter may have been typed.
            val corrections =
                if (completions.size < 3 && typed.length >= 4 && !vocabulary.known.contains(typed)
                    && typed !in topical.map(::canonical) && (cyrillicLayout || typedRaw.none(::isCyrillic))
                ) spellingCandidates(typed) else emptyList()
            completions + corrections
        }
        val personalCandidates =
            personalMatches.map { Candidate(it.word, if (typed.isEmpty()) SuggestedWordInfo.KIND_PREDICTION else if (it.key == typed) SuggestedWordInfo.KIND_CORRECTION else SuggestedWordInfo.KIND_COMPLETION) }
        val hidden = RavonHiddenSuggestions.all(appContext)
        // Base candidates precede personal ones, so a duplicate keeps its base kind. The index
        // used in the bonuses is the position after deduplication and hiding.
        return (baseCandidates + personalCandidates).distinctBy { canonical(it.word) }
            .filterNot { canonical(it.word) in hidden }
            .mapIndexed { index, candidate ->
                val typedBonus = when {
                    // With nothing typed, the phrase at index 0 scores 510,000 and a mixed word at
                    // index 1 scores 499,000. With text typed, an exact key match scores
                    // 1,500,000. Auto-correctable spelling candidates score 600,000 minus 1,000
                    // per index, above completions at 500,000 minus 1,000 per index.
                    candidate.word == phrase -> 510_000 - index * 1_000
                    typed.isEmpty() && candidate.word in mixed -> 500_000 - index * 1_000
                    // Plain predictions get a tiny score so phrases and mixed words stay above
                    // them.
                    typed.isEmpty() -> 200 - index
                    canonical(candidate.word) == typed -> 1_500_000
                    candidate.kind == SuggestedWordInfo.KIND_COMPLETION -> 500_000 - index * 1_000
                    candidate.mayAutoCorrect -> 600_000 - index * 1_000
                    else -> 490_000 - index * 1_000
                }
                // The exact-match flag wins over the auto-correction flag, so a candidate carries
                // at most one of them.
                val styleFlag = if (canonical(candidate.word) == typed) SuggestedWordInfo.KIND_FLAG_EXACT_MATCH
                else if (candidate.mayAutoCorrect) SuggestedWordInfo.KIND_FLAG_APPROPRIATE_FOR_AUTO_CORRECTION else 0
                // A Cyrillic target keeps words that have no non-Cyrillic letters and converts the
                // rest. Every word passes through RavonWordForm.newLatin for NEW_LATIN.
                // LEGACY_LATIN converts only words that contain Cyrillic letters.
                val displayed = when (target) {
                    UzbekTransliterator.Script.CYRILLIC ->
                        if (candidate.word.none { it.isLetter() && !isCyrillic(it) }) candidate.word
                        else UzbekTransliterator.convert(candidate.word, target)
                    UzbekTransliterator.Script.NEW_LATIN -> RavonWordForm.newLatin(candidate.word)
                    UzbekTransliterator.Script.LEGACY_LATIN ->
                        if (candidate.word.any(::isCyrillic)) UzbekTransliterator.convert(candidate.word, target)
                        else candidate.word
                }
                // Capped at 400,000, so a boosted completion scores at most 900,000 and can never
                // outrank an exact match at 1,500,000.
                val personalBoost = if (established) personal.boost(candidate.word, previous).coerceAtMost(400_000) else 0
                // The summed score is scaled by weight and truncated to an Int, and the list is
                // then sorted descending and cut to eight.
                SuggestedWordInfo(
                    displayed, "", ((typedBonus + personalBoost) * weight).toInt(),
                    candidate.kind or styleFlag, this@RavonUzbekDictionary,
                    SuggestedWordInfo.NOT_AN_INDEX, SuggestedWordInfo.NOT_A_CONFIDENCE
                )
            }.sortedByDescending { it.mScore }.take(8).let(::ArrayList)
    }

    private fun canonical(word: String) = RavonWordForm.key(word)
    /**
     * Covers the Cyrillic block and the Cyrillic Supplement block.
     */
    private fun isCyrillic(char: Char) = char in '\u0400'..'\u052F'

    /**
     * The prefix index is sorted by key, so all keys with the prefix form one contiguous run.
     */
    private fun completions(prefix: String): List<String> {
        val index = vocabulary.prefixIndex
        // A miss returns -(insertion point) - 1, which converts back to the first key not smaller
        // than the prefix.
        val start = index.binarySearchBy(prefix) { it.key }.let { if (it >= 0) it else -it - 1 }
        // The run is re-sorted by rank, so results follow the order of the merged word lists, not
        // alphabetical order.
        return index.asSequence().drop(start).takeWhile { it.key.startsWith(prefix) }.sortedBy { it.rank }.map { it.word }.toList()
    }

    /**
     * Only buckets of key length n-1, n and n+1 can hold one-edit neighbours. At most five are
     * taken, lowest rank first, and only words whose key comes from the common lists may
     * auto-correct.
     */
    private fun spellingCandidates(typed: String): List<Candidate> =
        (typed.length - 1..typed.length + 1).flatMap { vocabulary.spellingIndex[it].orEmpty() }
            .asSequence().filter { oneEdit(typed, it.key) }.sortedBy { it.rank }.take(5)
            .map { Candidate(it.word, SuggestedWordInfo.KIND_CORRECTION, it.key in vocabulary.spellingRoots) }.toList()

    // true for one substitution, one swap of neighbouring letters, or one inserted/deleted letter
    private fun oneEdit(a: String, b: String): Boolean {
        if (abs(a.length - b.length) > 1) return false
        if (a.length == b.length) {
            // Identical strings give no differing positions and so return false. A swap needs
            // exactly two adjacent positions with crossed letters, for example "salom" and
            // "slaom".
            val diff = a.indices.filter { a[it] != b[it] }
            return diff.size == 1 || diff.size == 2 && diff[1] == diff[0] + 1
                && a[diff[0]] == b[diff[1]] && a[diff[1]] == b[diff[0]]
        }
        val shorter = if (a.length < b.length) a else b
        val longer = if (a.length < b.length) b else a
        var i = 0
        // After the shared prefix, skipping one letter of the longer word must leave the rest
        // equal. For "kitb" and "kitob", i stops at 3 and "b" equals "b".
        while (i < shorter.length && shorter[i] == longer[i]) i++
        return shorter.substring(i) == longer.substring(i + 1)
    }

    companion object {
        private val NEXT_PHRASES = mapOf(
            "faylni" to "qayta yuboring", "rasmni" to "qayta yuboring", "hujjatni" to "koʻrib chiqing",
            "manzilni" to "yozib yuboring", "havolani" to "ulashib yuboring", "vaqtini" to "aytib yuboring",
            "buyurtmani" to "tasdiqlab yuboring", "javobingizni" to "kutib qolaman", "yordamingiz" to "uchun rahmat"
        )
        /**
         * Canonical keys of the phrase values, used only by isBundledPhrase.
         */
        private val PHRASE_KEYS = NEXT_PHRASES.values.mapTo(HashSet(), RavonWordForm::key)
        private val NEXT_WORDS = mapOf(
            "assalomu" to listOf("alaykum"), "vaalaykum" to listOf("assalom"), "xayrli" to listOf("tong", "kun", "kech"),
            "katta" to listOf("rahmat", "yordam"), "chin" to listOf("dildan"), "tabrik" to listOf("qilaman", "etamiz"),
            "tugʻilgan" to listOf("kun", "kuningiz"), "yangi" to listOf("yil", "kun", "xabar"), "oʻzbek" to listOf("tili", "tilida"),
            "ona" to listOf("tili", "tilim"), "yaxshi" to listOf("kun", "dam", "boʻladi"), "dam" to listOf("oling", "oldim"),
            "marhamat" to listOf("kiring", "oling"), "sogʻ" to listOf("boʻling", "boʻlinglar"), "omon" to listOf("boʻling"),
            "ishlaringiz" to listOf("yaxshimi", "qanday"), "oʻqishlaringiz" to listOf("yaxshimi", "qanday"), "qalaysiz" to listOf("yaxshimisiz"),
            "hammasi" to listOf("yaxshi", "joyida", "tayyor"), "shu" to listOf("yerda", "bugun", "sababli"), "bu" to listOf("yerda", "safar", "masala"),
            "bir" to listOf("oz", "daqiqa", "kishi"), "har" to listOf("kuni", "doim", "safar"), "hozir" to listOf("kelaman", "yozaman", "gaplashamiz"),
            "bugun" to listOf("kelaman", "boraman", "uchrashamiz"), "ertaga" to listOf("koʻrishamiz", "boraman", "gaplashamiz"), "keyin" to listOf("gaplashamiz", "koʻrishamiz"),
            "iltimos" to listOf("ayting", "yozing", "yuboring"), "javob" to listOf("bering", "yozing", "beraman"),
            "xabar" to listOf("bering", "qiling", "beraman"), "telefon" to listOf("raqami", "qiling"), "elektron" to listOf("pochta", "xat"),
            "ish" to listOf("joyi", "kuni", "vaqti"), "dars" to listOf("boshlandi", "tugadi"), "savol" to listOf("bor", "bering"),
            "boj" to listOf("toʻlovi"), "yetib" to listOf("keldim", "boraman"), "mamnun" to listOf("boʻldim"),
            "juda" to listOf("yaxshi", "chiroyli", "qulay"), "uchrashuv" to listOf("vaqti", "joyi", "boshlandi"),
            "buyurtma" to listOf("berdim", "bering", "tayyor"), "toʻlov" to listOf("qildim", "qabul", "muddati"),
            "havolani" to listOf("yuboring", "oching"), "manzilni" to listOf("yuboring", "yozing"),
            "qoʻngʻiroq" to listOf("qiling", "qilaman", "qildim"), "hozircha" to listOf("shu", "yoʻq", "yetarli"),
            "kechirasiz" to listOf("kechikdim", "tushunmadim"), "kelishib" to listOf("olamiz", "oldik"),
            "vaqtida" to listOf("kelaman", "yuboraman"), "darsdan" to listOf("keyin", "oldin"), "tez" to listOf("orada", "yordam", "yuring"),
            "manzil" to listOf("qayerda", "aniq", "oʻzgardi"), "albatta" to listOf("kelaman", "aytaman", "boraman"),
            "safaringiz" to listOf("bexatar", "yaxshi")
        )
        @Volatile private var bundled: BundledVocabulary? = null
        private fun bundledVocabulary(context: Context) = bundled ?: synchronized(Companion) {
            bundled ?: BundledVocabulary(context).also { bundled = it }
        }
        internal fun isBundledWord(context: Context, word: String): Boolean {
            val key = RavonWordForm.key(word)
            // Topic dictionaries count as bundled too, depending on the current preferences.
            return key in bundledVocabulary(context).known || RavonTopicDictionaries.contains(prefs(context), key)
        }
        internal fun isBundledPhrase(word: String): Boolean = RavonWordForm.key(word) in PHRASE_KEYS
    }

    /**
     * mayAutoCorrect is set only by spellingCandidates, from membership in spellingRoots.
     */
    private data class Candidate(val word: String, val kind: Int, val mayAutoCorrect: Boolean = false)
    /**
     * rank is the position in the merged word list, and a lower rank sorts first.
     */
    private data class Entry(val key: String, val word: String, val rank: Int)

    private class BundledVocabulary(context: Context) {
        val core = readWords(context, "uzbek-words.txt")
        /**
         * Core words come first, so on duplicate keys the core spelling is kept.
         */
        private val common = (core + readWords(context, "uzbek-words-extra.txt")).distinctBy(RavonWordForm::key)
        private val names = readWords(context, "uzbek-names.txt")
        /**
         * Noun forms are ordered by length and then alphabetically, so shorter forms get lower
         * ranks.
         */
        private val forms = RavonNounForms.words.sortedWith(compareBy<String> { it.length }.thenBy { it })
        private val verbForms = RavonVerbForms.words
        val spellingRoots = common.mapTo(HashSet(), RavonWordForm::key)
        /**
         * The concatenation order fixes the ranks: common words, names, next-word targets, noun
         * forms, then verb forms; a later duplicate key is dropped.
         */
        private val entries = (common + names + NEXT_WORDS.values.flatten() + forms + verbForms)
            .distinctBy(RavonWordForm::key).mapIndexed { rank, word -> Entry(RavonWordForm.key(word), word, rank) }
        val prefixIndex = entries.sortedBy { it.key }
        /**
         * Names and next-word-only words are excluded, so they are never offered as spelling
         * corrections; entries are bucketed by key length.
         */
        val spellingIndex = entries.filter { it.key in spellingRoots || it.word in RavonNounForms.words || it.word in verbForms }.groupBy { it.key.length }
        val known = entries.mapTo(HashSet(), Entry::key)
        /**
         * Reads from the "ravon/" asset folder, trims each line and skips blank lines and lines
         * starting with '#'; useLines closes the reader.
         */
        private fun readWords(context: Context, file: String) = context.assets.open("ravon/$file").bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith('#') }.toList()
        }
    }
}
