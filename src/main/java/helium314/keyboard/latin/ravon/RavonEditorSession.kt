/*
 * Snapshots the focused editor's selection and nearby text so that a replacement can be committed
 * later, but only if nothing has changed since. capture builds a session from the connection.
 * apply re-checks it through matches, replaces either the selection or a trigger word that ends
 * the text before the cursor, and can hand back an Undo. Undo holds a snapshot taken after the
 * commit and restores the original text only while that snapshot still matches. A session is spent
 * once apply, or an Undo built on it, acts.
 */
package helium314.keyboard.latin.ravon

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import helium314.keyboard.latin.utils.InputTypeUtils

internal class RavonEditorSession private constructor(
    private val originalConnection: InputConnection,
    private val packageName: String, private val fieldId: Int, private val inputType: Int,
    val selected: String, val before: String, private val after: String,
    private val start: Int, private val end: Int, private val offset: Int
) {
    /**
     * Set as soon as apply gets past its checks, even if the commit then fails, so a session never
     * edits twice.
     */
    private var used = false
    fun matches(connection: InputConnection?, editor: EditorInfo?): Boolean {
        // The connection is compared by identity, so a reconnected field fails even when the
        // package, field id and input type are the same.
        if (used || connection !== originalConnection || editor == null || editor.packageName != packageName
            || editor.fieldId != fieldId || editor.inputType != inputType) return false
        // A fresh capture must equal this one in selection, offset and surrounding text, so any
        // typing or cursor move in between makes the session stale.
        val now = capture(connection, editor) ?: return false
        return now.start == start && now.end == end && now.offset == offset && now.selected == selected
            && now.before == before && now.after == after
    }

    fun apply(
        connection: InputConnection?, editor: EditorInfo?, replacement: String,
        trigger: String?, rememberUndo: ((Undo) -> Unit)?
    ): Boolean {
        // Replacements longer than 8,000 chars or containing a NUL are refused before anything is
        // touched.
        if (!matches(connection, editor) || replacement.length > 8_000 || replacement.contains('\u0000')) return false
        if (connection == null) return false
        // the trigger has to end the text before the cursor as a separate word, with nothing selected
        if (trigger != null && (selected.isNotEmpty() || !before.endsWith(trigger)
                || before.length > trigger.length && !before[before.length - trigger.length - 1].isWhitespace())) return false
        val original = trigger ?: selected
        // Absolute start of the replaced text. For example, offset 100, cursor at 10 and trigger
        // "salom" give 105, so 105..110 is reselected. Without a trigger this is the lower end of
        // the selection.
        val replacementStart = offset + minOf(start, end) - (trigger?.length ?: 0)
        used = true
        var committed = false
        connection.beginBatchEdit()
        try {
            connection.finishComposingText()
            // Selecting the trigger lets commitText overwrite it. If the selection fails, finally
            // still ends the batch edit.
            if (trigger != null && !connection.setSelection(replacementStart, replacementStart + trigger.length)) return false
            committed = connection.commitText(replacement, 1)
            // On a failed commit, the cursor goes back to where capture saw it.
            if (!committed && trigger != null) connection.setSelection(offset + start, offset + end)
        } finally {
            connection.endBatchEdit()
        }
        // An undo is offered only when the commit actually changed the text.
        if (committed && rememberUndo != null && replacement != original && replacementStart >= 0) {
            val snapshot = capture(connection, editor)
            val cursor = replacementStart + replacement.length
            // The new snapshot must show a collapsed cursor right after the replacement, with the
            // replacement just before it. Otherwise the editor did something else and no undo is
            // recorded.
            if (snapshot != null && snapshot.offset + snapshot.start == cursor && snapshot.start == snapshot.end
                && precedingText(connection, replacement.length) == replacement
            ) {
                rememberUndo(Undo(snapshot, replacementStart, replacement, original))
            }
        }
        return committed
    }

    class Undo internal constructor(
        private val snapshot: RavonEditorSession, private val start: Int,
        private val replacement: String, private val original: String
    ) {
        /**
         * Valid only while the post-commit state is untouched and the replacement still sits just
         * before the cursor.
         */
        fun matches(connection: InputConnection?, editor: EditorInfo?): Boolean =
            connection != null && snapshot.matches(connection, editor)
                && precedingText(connection, replacement.length) == replacement
        fun restore(connection: InputConnection?, editor: EditorInfo?): Boolean {
            if (connection == null || !matches(connection, editor)) return false
            // Spends the snapshot so that this undo cannot run twice.
            snapshot.used = true
            val end = start + replacement.length
            var committed = false
            connection.beginBatchEdit()
            try {
                connection.finishComposingText()
                if (!connection.setSelection(start, end)) return false
                committed = connection.commitText(original, 1)
                // If the original cannot be written back, the cursor collapses to the end of the
                // replacement.
                if (!committed) connection.setSelection(end, end)
            } finally {
                connection.endBatchEdit()
            }
            return committed
        }
    }

    companion object {
        fun capture(connection: InputConnection?, editor: EditorInfo?): RavonEditorSession? {
            // Password fields are never captured.
            if (connection == null || editor == null || InputTypeUtils.isAnyPasswordInputType(editor.inputType)) return null
            // Only the selection offsets and startOffset are read from the extracted text, so the
            // request asks for as little text as possible.
            val extracted = connection.getExtractedText(ExtractedTextRequest().apply {
                hintMaxChars = 1
                hintMaxLines = 1
            }, 0) ?: return null
            // A negative selection means the editor reports no cursor.
            if (extracted.selectionStart < 0 || extracted.selectionEnd < 0) return null
            val selected = connection.getSelectedText(0)?.toString().orEmpty()
            if (selected.length > 4_000) return null
            // Positions are stored relative to startOffset, so offset + start is the absolute
            // cursor. Up to 128 chars on each side feed the trigger test and change detection.
            return RavonEditorSession(
                connection, editor.packageName, editor.fieldId, editor.inputType, selected,
                connection.getTextBeforeCursor(128, 0)?.toString().orEmpty(),
                connection.getTextAfterCursor(128, 0)?.toString().orEmpty(),
                extracted.selectionStart, extracted.selectionEnd, extracted.startOffset
            )
        }
        /**
         * A zero length skips the editor call and gives the empty string.
         */
        private fun precedingText(connection: InputConnection, length: Int): String? =
            if (length == 0) "" else connection.getTextBeforeCursor(length, 0)?.toString()
    }
}
