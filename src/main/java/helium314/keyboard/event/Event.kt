package helium314.keyboard.event

/** One key press as the input logic sees it: its code (negative for functional keys) and the text it types. */
class Event(@JvmField val keyCode: Int, @JvmField val textToCommit: CharSequence?) {
    val isFunctionalKeyEvent get() = keyCode < 0
}
