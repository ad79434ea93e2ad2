package helium314.keyboard.keyboard

/** What the keyboard view reports to the service: a key's code at the touch point, and a long press. */
interface KeyboardActionListener {
    fun onCodeInput(code: Int, x: Int, y: Int)

    fun onLongPressKey(key: Key)
}
