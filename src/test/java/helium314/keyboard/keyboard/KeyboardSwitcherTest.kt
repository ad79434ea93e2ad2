/*
 * Drives the shared KeyboardSwitcher by touching keys on its view, then checks which keyboard page
 * it shows and which codes reach the listener. Fields initialise in order: `typed`, then the
 * switcher initialised with a built, not created, LatinIME and a listener that appends to `typed`,
 * then the view the switcher creates. Page keys switch pages without reaching the listener. Shift
 * does reach it and uppercases only the next letter.
 */
package helium314.keyboard.keyboard

import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_ALPHA
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_NUMPAD
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SHIFT
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SYMBOL_ALPHA
import helium314.keyboard.latin.LatinIME
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardSwitcherTest {
    private val typed = mutableListOf<Int>()
    private val switcher = KeyboardSwitcher.getInstance().apply {
        init(Robolectric.buildService(LatinIME::class.java).get(), object : KeyboardActionListener {
            override fun onCodeInput(code: Int, x: Int, y: Int) { typed += code }
            override fun onLongPressKey(key: Key) {}
        })
    }
    private val view = switcher.onCreateInputView() as MainKeyboardView

    /**
     * `touchKey` looks the code up on the current keyboard and fails if that page has no such key,
     * so every press also proves the key is shown.
     */
    private fun press(code: Int) = switcher.touchKey(code)

    @Test
    fun symbolsKeySwitchesPagesBackAndForth() {
        assertEquals(KeyboardElement.ALPHABET, switcher.keyboard!!.mId.element)
        press(CODE_SYMBOL_ALPHA)
        assertEquals(KeyboardElement.SYMBOLS, switcher.keyboard!!.mId.element)
        // The switcher's view must show the page the switcher now reports, not only hold it
        // internally.
        assertEquals(view.keyboard, switcher.keyboard)
        press(CODE_NUMPAD)
        assertEquals(KeyboardElement.NUMPAD, switcher.keyboard!!.mId.element)
        press(CODE_ALPHA)
        assertEquals(KeyboardElement.ALPHABET, switcher.keyboard!!.mId.element)
        // None of the three page keys is passed on as typed input.
        assertEquals(emptyList<Int>(), typed)
    }

    @Test
    fun shiftUppercasesOneLetterOnly() {
        press(CODE_SHIFT)
        assertEquals(KeyboardElement.ALPHABET_SHIFTED, switcher.keyboard!!.mId.element)
        // `'Q'.code` is only found because the shifted page is showing; after it, `'q'.code` must
        // be found on the unshifted page again.
        press('Q'.code)
        press('q'.code)
        // Shift is itself passed to the listener, unlike the page keys above.
        assertEquals(listOf(CODE_SHIFT, 'Q'.code, 'q'.code), typed)
    }
}
