package helium314.keyboard.keyboard

/** What the keyboard view reports to the service: a key's code at the touch point, and a long press. */
interface KeyboardActionListener {
    fun onCodeInput(code: Int, x: Int, y: Int)

    fun onLongPressKey(key: Key)

    /** The functional key codes the keyboard reports and the service and switcher act on. */
    companion object {
        const val CODE_SHIFT = -11
        const val CODE_CAPS_LOCK = -13
        const val CODE_DELETE = -7
        const val CODE_ENTER = -10005
        const val CODE_ALPHA = -201
        const val CODE_SYMBOLS = -202
        const val CODE_NUMPAD = -205
        const val CODE_SYMBOL_ALPHA = -10001
        const val CODE_LANGUAGE_SWITCH = -10004
    }
}
