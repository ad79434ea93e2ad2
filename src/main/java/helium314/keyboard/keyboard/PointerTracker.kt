package helium314.keyboard.keyboard

/** Touch state shared by the keyboard view; this keyboard types by taps, never by gestures. */
object PointerTracker {
    @JvmStatic
    fun isGestureInProgress(): Boolean = false
}
