package helium314.keyboard.keyboard

/** The pages a keyboard layout set builds. */
enum class KeyboardElement {
    ALPHABET, ALPHABET_SHIFTED, SYMBOLS, SYMBOLS_SHIFTED, NUMPAD;

    val isAlphabet get() = this == ALPHABET || this == ALPHABET_SHIFTED
    val isAlphaOrSymbol get() = this != NUMPAD
    val isNumberLayout get() = this == NUMPAD
}
