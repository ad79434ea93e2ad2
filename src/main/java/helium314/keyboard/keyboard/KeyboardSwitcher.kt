package helium314.keyboard.keyboard

/** Holds the keyboard view of the running service. Skeleton: the keyboard engine (issue 4) fills it. */
class KeyboardSwitcher private constructor() {
    var mainKeyboardView: MainKeyboardView? = null
        private set

    fun setOneHandedModeEnabled(enabled: Boolean) {}

    companion object {
        private val instance = KeyboardSwitcher()
        @JvmStatic fun getInstance() = instance
    }
}
