/*
 * Turns chosen groups of keyboard data into a size-capped JSON transfer document and merges such a
 * document back. The groups are whitelisted preferences, phrases, the personal lexicon and Latin
 * typing exceptions. Export picks the lowest format version that can carry the content. Read
 * buffers a stream up to the cap, decodes it and validates it. Restore validates again, then
 * merges under the SharedPreferences lock and commits one editor. Export and import both filter
 * settings through the same preference check, so a value is kept only if its key and range pass
 * that check in each direction.
 */
package helium314.keyboard.latin.ravon

import android.content.SharedPreferences
import helium314.keyboard.keyboard.KeyboardTheme
import helium314.keyboard.keyboard.RavonTheme
import helium314.keyboard.latin.settings.createPrefKeyForBooleanSettings
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import java.io.ByteArrayOutputStream
import java.io.InputStream

class RavonTransfer(
    private val prefs: SharedPreferences,
    private val lexicon: RavonPersonalLexicon
) {
    /**
     * Groups that are not selected stay null in Content. It throws IllegalArgumentException if no
     * group is selected or if the encoded bytes exceed the cap.
     */
    fun export(groups: Groups): ByteArray {
        require(groups.anySelected)
        val settings = if (groups.settings) {
            prefs.all.mapNotNull { (key, raw) ->
                val value = when (raw) {
                    is Boolean -> JsonPrimitive(raw)
                    is Int -> JsonPrimitive(raw)
                    is Float -> JsonPrimitive(raw)
                    is String -> JsonPrimitive(raw)
                    else -> null
                }
                // Only Boolean, Int, Float and String values that pass preference are kept, so,
                // for example, a stored font_scale of 2.0 is left out of the export.
                value?.takeIf { preference(key, it) != null }?.let { key to it }
            }.toMap()
        } else null
        val phrases = if (groups.phrases) RavonPhrases(prefs).all() else null
        val latinExceptions = if (groups.latinExceptions) {
            RavonLatinTyping.exceptions(prefs).sorted()
        } else null
        // Version 3 is chosen whenever exceptions are exported, even an empty list. Version 2 is
        // chosen when any phrase is a template, and 1 otherwise. This matches validate, which
        // rejects templates below 2 and exceptions below 3.
        val version = when {
            latinExceptions != null -> 3
            phrases.orEmpty().any { it.template } -> 2
            else -> 1
        }
        val content = Content(
            format = FORMAT,
            version = version,
            settings = settings,
            phrases = phrases,
            dictionary = if (groups.dictionary) lexicon.transferData() else null,
            latinExceptions = latinExceptions
        )
        // The size is checked only after encoding, so an oversized export is built in memory and
        // then rejected.
        return Json.encodeToString(Content.serializer(), content).encodeToByteArray().also {
            require(it.size <= MAX_FILE_BYTES)
        }
    }

    fun read(input: InputStream): Content {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val bytes = ByteArrayOutputStream()
        while (true) {
            val count = input.read(buffer)
            if (count == -1) break
            // The check runs before writing, so the buffer never exceeds the cap, and the
            // subtraction avoids adding to the size. With 100 bytes of room left, a 200-byte read
            // throws.
            if (bytes.size() > MAX_FILE_BYTES - count) {
                throw IllegalArgumentException("Ko‘chirish fayli juda katta.")
            }
            bytes.write(buffer, 0, count)
        }
        // Strict UTF-8 decoding rejects malformed bytes, and validate runs before the content is
        // returned.
        return Json.decodeFromString(Content.serializer(), bytes.toByteArray().decodeToString(throwOnInvalidSequence = true)).also(::validate)
    }

    /**
     * Content is validated again here, since it may not have come from read.
     */
    fun restore(content: Content, groups: Groups) {
        require(groups.anySelected)
        validate(content)
        synchronized(prefs) {
            val mergedExceptions = if (groups.latinExceptions) {
                // The incoming keys are unioned with the stored set, so duplicates collapse. The
                // 500 cap applies to the merged size: 300 stored plus 300 new distinct keys throws
                // before anything is written.
                content.latinExceptions?.let { values ->
                    val merged = RavonLatinTyping.exceptions(prefs) +
                        values.mapNotNull(RavonLatinTyping::exceptionKey)
                    if (merged.size > 500) {
                        throw IllegalArgumentException("O‘girish istisnolari ro‘yxati to‘lib qoladi.")
                    }
                    merged
                }
            } else null
            if (groups.dictionary) {
                // The dictionary merge is started and its get() is called before the preference
                // editor is opened.
                content.dictionary?.let(lexicon::mergeTransfer)?.get()
            }
            prefs.edit().apply {
                if (groups.settings) {
                    content.settings?.forEach { (key, value) ->
                        when (val parsed = preference(key, value)) {
                            is Boolean -> putBoolean(key, parsed)
                            is Int -> putInt(key, parsed)
                            is Float -> putFloat(key, parsed)
                            is String -> putString(key, parsed)
                        }
                    }
                }
                if (groups.phrases) {
                    content.phrases?.let { RavonPhrases(prefs).addTransfer(this, it) }
                }
                mergedExceptions?.let { putStringSet("ravon_latin_exceptions", it) }
                // commit is synchronous, and a false result is raised as an exception rather than
                // ignored.
                if (!commit()) throw IllegalStateException("Ko‘chirilgan sozlamalarni saqlab bo‘lmadi.")
            }
        }
    }

    /**
     * Every rule is a require, so a failure throws IllegalArgumentException. At least one group
     * must be present.
     */
    private fun validate(content: Content) {
        require(content.format == FORMAT && content.version in 1..3)
        require(
            content.settings != null || content.phrases != null ||
                content.dictionary != null || content.latinExceptions != null
        )
        content.settings?.forEach { (key, value) -> require(preference(key, value) != null) }
        content.phrases?.let { values ->
            require(values.size <= 100)
            require(content.version >= 2 || values.none { it.template })
            require(values.all { RavonPhrases.valid(it.trigger, it.text, it.template) })
            // Phrase triggers must be unique within the file.
            require(values.distinctBy { it.trigger }.size == values.size)
        }
        content.dictionary?.let { data ->
            require(data.words.size <= 5000)
            require(data.pairs.size <= 10000)
            // Word keys must be unique, and every pair below must reference only keys listed here.
            val keys = data.words.map { it.key }.toHashSet()
            require(keys.size == data.words.size)
            require(data.words.all {
                RavonWordForm.valid(it.word) && it.key == RavonWordForm.key(it.word) &&
                    it.uses in 1..1_000_000 &&
                    it.selections in 0..it.uses && it.lastSeen >= 0L
            })
            require(data.pairs.all {
                it.previous in keys && it.next in keys &&
                    it.uses in 1..1_000_000 && it.lastSeen >= 0L
            })
        }
        content.latinExceptions?.let { values ->
            require(content.version >= 3)
            require(values.size <= 500)
            require(values.all { RavonLatinTyping.exceptionKey(it) != null })
        }
    }

    /**
     * Returns the typed value to store, or null to reject the entry. Strings are allowed only for
     * the three theme keys. Other keys need a non-string primitive of the right kind within range:
     * a height of 0.2 becomes null, while 1 parses as 1.0f.
     */
    private fun preference(key: String, value: JsonPrimitive): Any? = when {
        value.isString && key == "theme_style" -> value.content.takeIf { it in KeyboardTheme.STYLES }
        value.isString && (key == "theme_colors" || key == "theme_colors_night") ->
            value.content.takeIf {
                it in portableColors || RavonTheme.palette(it) != null
            }
        value.isString -> null
        key in booleanKeys -> value.booleanOrNull
        key in heightKeys -> value.floatOrNull?.takeIf { it in 0.3f..1.5f }
        key == "font_scale" || key == "hint_font_scale" ->
            value.floatOrNull?.takeIf { it in 0.5f..1.5f }
        // Only 3 or 5 is accepted as a hand direction.
        key in handDirectionKeys -> value.intOrNull?.takeIf { it == 3 || it == 5 }
        else -> null
    }

    @Serializable
    data class Content(
        val format: String,
        val version: Int,
        val settings: Map<String, JsonPrimitive>? = null,
        val phrases: List<RavonPhrases.Phrase>? = null,
        val dictionary: RavonPersonalLexicon.TransferData? = null,
        val latinExceptions: List<String>? = null
    )

    data class Groups(
        val settings: Boolean,
        val phrases: Boolean,
        val dictionary: Boolean,
        val latinExceptions: Boolean
    ) {
        /**
         * export and restore both require at least one selected group.
         */
        val anySelected: Boolean get() = settings || phrases || dictionary || latinExceptions
    }

    companion object {
        private const val FORMAT = "ravon-transfer"
        /**
         * 8 MiB, shared by export and read.
         */
        private const val MAX_FILE_BYTES = 8 * 1_048_576
        /**
         * The fixed names are joined by eight generated one-handed-mode keys, for indices 0 to 7.
         */
        private val booleanKeys = setOf(
            "show_number_row",
            "show_number_row_in_symbols",
            "vibrate_on",
            "sound_on",
            "show_suggestions",
            "auto_correction",
            "use_personalized_dicts",
            "always_incognito_mode",
            "theme_key_borders",
            "theme_auto_day_night",
            "ravon_mixed_english",
            "ravon_mixed_russian"
        ) + (0..7).map { createPrefKeyForBooleanSettings("one_handed_mode_enabled", it, 3) }
        /**
         * Colour names accepted without a palette lookup.
         */
        private val portableColors = setOf(
            "light", "dark", "darker", "black", "blue_gray", "brown",
            "chocolate", "cloudy", "forest", "indigo", "ocean", "pink",
            "sand", "violette"
        )
        /**
         * Four generated height keys, for indices 0 to 3, each limited to 0.3 to 1.5.
         */
        private val heightKeys = (0..3).map {
            createPrefKeyForBooleanSettings("keyboard_height_scale", it, 2)
        }
        private val handDirectionKeys = (0..7).map {
            createPrefKeyForBooleanSettings("one_handed_mode_gravity", it, 3)
        }
    }
}
