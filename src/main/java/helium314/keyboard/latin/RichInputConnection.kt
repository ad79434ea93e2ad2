/*
 * The service's view of the editor: the input connection of the current editor, read and written
 * through one place.
 */
package helium314.keyboard.latin

import android.inputmethodservice.InputMethodService

/**
 * Each call reads service.currentInputConnection afresh, so it follows the current editor; with no
 * editor, reads return null and writes do nothing.
 */
class RichInputConnection(private val service: InputMethodService) {
    private val connection get() = service.currentInputConnection

    fun getTextBeforeCursor(length: Int, flags: Int): CharSequence? = connection?.getTextBeforeCursor(length, flags)

    fun getTextAfterCursor(length: Int, flags: Int): CharSequence? = connection?.getTextAfterCursor(length, flags)

    fun getSelectedText(flags: Int): CharSequence? = connection?.getSelectedText(flags)

    fun commitText(text: CharSequence, newCursorPosition: Int) {
        connection?.commitText(text, newCursorPosition)
    }

    fun setComposingText(text: CharSequence, newCursorPosition: Int) {
        connection?.setComposingText(text, newCursorPosition)
    }

    fun finishComposingText() {
        connection?.finishComposingText()
    }

    /**
     * Deletes only before the cursor, since 0 characters after it are removed.
     */
    fun deleteTextBeforeCursor(length: Int) {
        connection?.deleteSurroundingText(length, 0)
    }

    fun sendKeyEvent(event: android.view.KeyEvent) {
        connection?.sendKeyEvent(event)
    }

    /**
     * Edits made between these two calls are grouped; callers must pair each begin with an end.
     */
    fun beginBatchEdit() { connection?.beginBatchEdit() }
    fun endBatchEdit() { connection?.endBatchEdit() }
}
