/*
 * Holds an editable string of at most limit characters plus a cursor. A BreakIterator keeps the
 * cursor on user-perceived character boundaries, so each cursor step or deletion covers a whole
 * grapheme rather than a single UTF-16 unit.
 */
package helium314.keyboard.latin.ravon

import java.text.BreakIterator
import java.util.Locale
import kotlin.math.abs

class RavonDraftText(
    initial: String,
    private val limit: Int,
) {
    /**
     * An initial value that is too long or contains NUL is replaced by an empty string.
     */
    var text: String = initial.takeIf { it.length <= limit && !it.contains(Char(0)) } ?: ""
        private set
    private val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT)
    var cursor: Int = text.length
        private set

    fun append(value: CharSequence) {
        // An insertion that would overflow or contains NUL is dropped entirely, never truncated.
        if (value.length > limit - text.length || value.contains(Char(0))) return
        val insertAt = cursor
        text = text.replaceRange(insertAt, insertAt, value).toString()
        placeCursor(insertAt + value.length)
    }

    fun delete() {
        val deleteTo = cursor
        // At offset 0, preceding returns DONE, so the cursor stays put and nothing is removed.
        moveCursor(-1)
        text = text.removeRange(cursor, deleteTo).toString()
    }

    // Snaps the cursor to the nearest preceding character boundary
    fun placeCursor(offset: Int) {
        val target = offset.coerceIn(0, text.length)
        boundaries.setText(text)
        // An offset inside a grapheme, such as between surrogate halves, snaps back to its start.
        cursor = if (boundaries.isBoundary(target)) target else boundaries.preceding(target)
    }

    fun moveCursor(steps: Int) {
        boundaries.setText(text)
        repeat(abs(steps.coerceIn(-text.length, text.length))) {
            val next = if (steps < 0) boundaries.preceding(cursor) else boundaries.following(cursor)
            // DONE at either end stops the loop early.
            if (next == BreakIterator.DONE) return
            cursor = next
        }
    }

    fun clear() {
        text = ""
        cursor = 0
    }
}
