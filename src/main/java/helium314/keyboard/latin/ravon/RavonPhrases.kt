/*
 * Keeps trigger-to-text phrases as one JSON array string in SharedPreferences and finds the phrase
 * whose trigger ends the text before the cursor. Template phrases hold {{name}} placeholders:
 * getFields lists the ones the user must supply, and fill substitutes them, computing {{bugun}},
 * {{ertaga}} and {{soat}} from the given time. Every read goes through all(), which re-parses and
 * re-validates the stored JSON. save and remove rebuild and rewrite the whole array while holding
 * a lock on prefs.
 */
package helium314.keyboard.latin.ravon

import android.content.SharedPreferences
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject

/** Stores text shortcuts that expand when a /name or @name trigger is typed. */
class RavonPhrases(private val prefs: SharedPreferences) {
    @Serializable
    data class Phrase(val trigger: String, val text: String, val template: Boolean = false) {
        fun getFields(): List<String> = if (template) fieldNames(text).filterNot(automaticFields::contains) else emptyList()

        /**
         * Returns the filled string, or null if a manual value is missing (caller should ask the user).
         * Automatic fields {{bugun}}, {{ertaga}}, and {{soat}} are never treated as missing.
         */
        fun fill(values: Map<String, String>, now: ZonedDateTime = ZonedDateTime.now()): String? {
            if (!template) return text
            // Any blank manual value gives null instead of a partly filled string.
            if (getFields().any { values[it].isNullOrBlank() }) return null
            // A supplied non-blank value wins, even for an automatic name, so passing "bugun"
            // overrides the computed date.
            val filled = placeholder.replace(text) { match ->
                values[match.groupValues[1]]?.trim()?.ifEmpty { null } ?: automaticValue(match.groupValues[1], now)
            }
            // An oversized result or one containing NUL also returns null, which the caller cannot
            // tell apart from a missing value.
            return filled.takeIf { it.length <= 8_000 && '\u0000' !in it }
        }
    }

    companion object {
        /**
         * Names start with a letter and run 1–24 characters of letters, digits, underscore, space
         * or hyphen; "{{kun}}" captures "kun".
         */
        private val placeholder = Regex("\\{\\{([\\p{L}][\\p{L}\\p{N}_ -]{0,23})\\}\\}")
        private val automaticFields = setOf("bugun", "ertaga", "soat")
        private val months = listOf(
            "yanvar",
            "fevral",
            "mart",
            "aprel",
            "may",
            "iyun",
            "iyul",
            "avgust",
            "sentabr",
            "oktabr",
            "noyabr",
            "dekabr",
        )
        private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

        /**
         * monthValue is 1-based, so 5 March becomes "5-mart".
         */
        private fun date(date: LocalDate) = "${date.dayOfMonth}-${months[date.monthValue - 1]}"

        /**
         * The error branch is reached only for a manual field without a value, which fill's
         * earlier null check rules out.
         */
        private fun automaticValue(field: String, now: ZonedDateTime) = when (field) {
            "bugun" -> date(now.toLocalDate())
            "ertaga" -> date(now.toLocalDate().plusDays(1))
            "soat" -> now.format(timeFormat)
            else -> error("Missing phrase field")
        }

        private fun fieldNames(text: String) = placeholder.findAll(text)
            .map { it.groupValues[1] }
            .distinct()
            .toList()

        /**
         * Templates need 1–6 distinct placeholder names, and automatic names count toward that
         * limit.
         */
        internal fun valid(trigger: String, text: String, template: Boolean = false) = triggerPattern.matches(trigger) &&
            text.isNotBlank() &&
            text.length <= 2_048 &&
            '\u0000' !in text &&
            if (template) fieldNames(text).size in 1..6 else true

        /**
         * "/" or "@" followed by 1–31 characters, as in "/manzil".
         */
        private val triggerPattern = Regex("[/@][\\p{L}\\d_@-]{1,31}")
    }

    fun all(): List<Phrase> {
        // Reads at most 100 stored phrases, skipping invalid entries and repeated triggers.
        return try {
            // A missing key reads as "[]", and any parse failure falls through to the empty list.
            val array = JSONArray(prefs.getString("ravon_phrases", "[]"))
            (0 until minOf(array.length(), 100)).mapNotNull { i ->
                array.optJSONObject(i)?.let {
                    val trigger = it.optString("trigger")
                    val text = it.optString("text")
                    val template = it.optBoolean("template")
                    if (valid(trigger, text, template)) Phrase(trigger, text, template) else null
                }
            }.distinctBy { it.trigger }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun save(trigger: String, text: String, template: Boolean) = synchronized(prefs) {
        // valid is called without the template flag, so the field count is checked on the next
        // line instead.
        require(valid(trigger, text)) { "Qisqartma /manzil yoki @@ ko‘rinishida, matn esa 1–2048 belgidan iborat bo‘lsin." }
        if (template) require(fieldNames(text).size in 1..6) { "Shablonda {{kun}} kabi 1–6 ta maydon bo‘lsin." }
        val phrases = all().filterNot { it.trigger == trigger }
        // An entry with the same trigger was already dropped, so replacing one never hits this
        // limit.
        require(phrases.size < 100) { "Ko‘pi bilan 100 ta ibora saqlash mumkin." }
        write(phrases + Phrase(trigger, text, template))
    }

    fun remove(trigger: String) = synchronized(prefs) { write(all().filterNot { it.trigger == trigger }) }

    /**
     * The trigger must start the text or follow whitespace: "hi /addr" matches "/addr", but
     * "x/addr" does not. The first stored match wins.
     */
    fun matchBeforeCursor(before: String) = all().firstOrNull { phrase ->
        before.endsWith(phrase.trigger) && (
            before.length == phrase.trigger.length ||
            before[before.length - phrase.trigger.length - 1].isWhitespace()
        )
    }

    private fun write(phrases: List<Phrase>) {
        // Written synchronously so a rejected write is reported to the caller.
        check(prefs.edit().putString("ravon_phrases", encode(phrases)).commit()) { "Iborani saqlab bo‘lmadi." }
    }

    internal fun addTransfer(editor: SharedPreferences.Editor, imported: List<Phrase>) {
        // On a trigger clash the existing phrase is kept. Anything past 100 entries is dropped,
        // and committing is left to the editor's owner.
        editor.putString("ravon_phrases", encode((all() + imported).distinctBy { it.trigger }.take(100)))
    }

    private fun encode(phrases: List<Phrase>) = JSONArray().also { array ->
        phrases.forEach { phrase ->
            array.put(JSONObject().put("trigger", phrase.trigger).put("text", phrase.text).apply {
                // The key is omitted when false, which optBoolean reads back as false.
                if (phrase.template) put("template", true)
            })
        }
    }.toString()
}
