/*
 * Reads a layout from assets/layouts (format in assets/layouts/README.txt) and lays out its rows:
 * letter widths from RavonKeyGrid where it applies, functional keys sharing what is left.
 */
package helium314.keyboard.keyboard.internal.keyboard_parser

import android.content.Context
import helium314.keyboard.keyboard.Key
import helium314.keyboard.keyboard.Key.KeyParams
import helium314.keyboard.keyboard.Keyboard
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_ALPHA
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_DELETE
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_ENTER
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_LANGUAGE_SWITCH
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_NUMPAD
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SHIFT
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SYMBOLS
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SYMBOL_ALPHA
import helium314.keyboard.keyboard.KeyboardElement
import helium314.keyboard.keyboard.internal.KeyboardParams
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.LayoutType
import helium314.keyboard.latin.utils.prefs
import kotlin.math.roundToInt

/**
 * Builds one Keyboard page from a layout asset. Every call reads and parses the files afresh, so
 * the KeyParams it changes belong to that one build.
 */
class KeyboardParser(private val context: Context) {

    /** Builds the page of [params]: its number row if asked, its layout rows and the functional bottom row. */
    fun build(params: KeyboardParams, layout: String, numberRow: Boolean): Keyboard {
        val id = params.mId
        val shifted = id.element == KeyboardElement.ALPHABET_SHIFTED
        // Shifted pages reuse the letter layout with each letter key upper-cased.
        val main = read(layout).map { row -> row.map { if (shifted) upper(it) else it } }
        val grid = RavonKeyGrid.enabled(params, context)
        // Example: widest row of 10 keys gives 0.1, 11 keys give 1/11, and 7 keys still give 0.1.
        // Numpad layouts have a floor of 1, so a widest row of 4 gives 0.25.
        val defaultWidth = 1f / main.maxOf { it.size }.coerceAtLeast(if (id.element.isNumberLayout) 1 else 10)
        val rows = ArrayList<List<KeyParams>>()
        // Ten digits at 0.1 each fill the whole width.
        if (numberRow) rows += layoutRow("1 2 3 4 5 6 7 8 9 0".split(' ').map(::parseKey), 0.1f)
        main.forEach { row ->
            val letters = row.count { !it.isFunctional }
            // Letters and functional keys are counted separately, and a functional first or last
            // key is passed on so the grid can size the letters around it.
            val width = if (grid) RavonKeyGrid.letterWidth(params, letters,
                row.first().takeIf { it.isFunctional }, row.last().takeIf { it.isFunctional }) else defaultWidth
            rows += layoutRow(row, width)
        }
        // Numpad pages get no functional bottom row.
        if (!id.element.isNumberLayout) {
            val functional = id.subtype.layouts[LayoutType.FUNCTIONAL]
                ?: Settings.readDefaultLayoutName(LayoutType.FUNCTIONAL, context.prefs())
            // Uses the subtype's functional layout, else the default from preferences; if that
            // asset is missing, the type's default is used. Only its last row is taken.
            val bottom = read(functional.takeIf { exists(it) } ?: LayoutType.FUNCTIONAL.default).last()
            // Off the alphabet pages the toggle key reads ABC and keeps its parsed width.
            rows += layoutRow(bottom.map { if (it.mCode == CODE_SYMBOL_ALPHA && !id.element.isAlphabet) KeyParams(CODE_SYMBOL_ALPHA, "ABC", it.mWidth) else it }, 0.1f)
        }
        val keys = ArrayList<Key>()
        val rowHeight = id.mHeight.toFloat() / rows.size
        rows.forEachIndexed { r, row ->
            val y = (r * rowHeight).roundToInt()
            // Rounding the running edges, not each height, makes rows tile the height exactly.
            // Example: height 100 with 3 rows gives y = 0, 33, 67 and heights 33, 34, 33.
            val height = ((r + 1) * rowHeight).roundToInt() - y
            // A row narrower than the page is centred: widths summing to 0.9 start at 0.05.
            var left = (1f - row.sumOf { it.mWidth.toDouble() }.toFloat()) / 2
            row.forEach { p ->
                val x = (left * id.mWidth).roundToInt()
                left += p.mWidth
                // Each key's width runs to the next rounded edge, so neighbours neither overlap
                // nor leave a pixel gap.
                keys += Key(p.mCode, p.mLabel, p.mHintLabel, x, y, (left * id.mWidth).roundToInt() - x, height,
                    p.isFunctional, p.mMoreKeys)
            }
        }
        return Keyboard(id, keys, id.mWidth, id.mHeight)
    }

    /** Keys without a width get [letterWidth] (non-functional) or share the rest (functional); too wide rows shrink. */
    private fun layoutRow(row: List<KeyParams>, letterWidth: Float): List<KeyParams> {
        // The row's KeyParams are changed in place. Letters without an @ width take letterWidth
        // first.
        row.filter { it.mWidth <= 0f && !it.isFunctional }.forEach { it.mWidth = letterWidth }
        val open = row.filter { it.mWidth <= 0f }
        val rest = 1f - row.sumOf { it.mWidth.coerceAtLeast(0f).toDouble() }.toFloat()
        // Example: shift and delete unsized with 7 letters at 0.1 leave 0.3, so each gets 0.15.
        // With nothing left, unsized functional keys take letterWidth and the row shrinks below.
        open.forEach { it.mWidth = if (rest > 0f) rest / open.size else letterWidth }
        val total = row.sumOf { it.mWidth.toDouble() }.toFloat()
        // Example: a total of 1.2 divides every width by 1.2, keeping their proportions.
        if (total > 1f) row.forEach { it.mWidth /= total }
        return row
    }

    /**
     * True when the asset can be opened.
     */
    private fun exists(name: String) = runCatching { context.assets.open("layouts/$name.txt").close() }.isSuccess

    /**
     * Blank lines and lines starting with # are skipped, and tokens are split on any run of
     * whitespace.
     */
    private fun read(name: String): List<List<KeyParams>> =
        context.assets.open("layouts/$name.txt").bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                .map { line -> line.split(Regex("\\s+")).map(::parseKey) }.toList()
        }

    private fun parseKey(token: String): KeyParams {
        val sized = Regex("^(.+)@([0-9.]+)$").find(token)
        val body = sized?.groupValues?.get(1) ?: token
        val width = sized?.groupValues?.get(2)?.toFloat() ?: 0f
        // A lone "!" is an ordinary key, because a name must follow the mark.
        if (body.length > 1 && body.startsWith("!")) {
            val (code, label) = FUNCTIONAL[body.substring(1)] ?: throw IllegalArgumentException("unknown key $body")
            return KeyParams(code, label, width)
        }
        val label = body.substringBefore('|')
        val more = if ('|' in body) body.substringAfter('|').split(',') else emptyList()
        // The key's code is the first code point of its label.
        return KeyParams(label.codePointAt(0), label, width, more.firstOrNull(), more)
    }

    private fun upper(p: KeyParams): KeyParams {
        // Functional and unlabelled keys pass through unchanged.
        if (p.isFunctional || p.mLabel == null) return p
        val label = p.mLabel.uppercase()
        return KeyParams(label.codePointAt(0), label, p.mWidth, p.mHintLabel?.uppercase(), p.mMoreKeys.map { it.uppercase() })
    }

    companion object {
        /**
         * Maps each name after ! to its code and label. Space has no label, and toggle and symbols
         * share one label.
         */
        private val FUNCTIONAL = mapOf(
            "shift" to (CODE_SHIFT to "⇧"), "delete" to (CODE_DELETE to "⌫"), "toggle" to (CODE_SYMBOL_ALPHA to "?123"),
            "symbols" to (CODE_SYMBOLS to "?123"), "alpha" to (CODE_ALPHA to "ABC"), "numpad" to (CODE_NUMPAD to "123"),
            "space" to (' '.code to null), "enter" to (CODE_ENTER to "⏎"), "language" to (CODE_LANGUAGE_SWITCH to "🌐"),
        )
    }
}
