package helium314.keyboard.latin.utils

/** The parts a keyboard is built from, each with the layout used when the subtype names none. */
enum class LayoutType(val default: String) {
    MAIN("uzbek"), SYMBOLS("symbols"), NUMPAD("numpad"), FUNCTIONAL("functional_keys_ravon")
}
