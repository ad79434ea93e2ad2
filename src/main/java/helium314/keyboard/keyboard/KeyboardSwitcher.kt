package helium314.keyboard.keyboard

import android.view.View
import helium314.keyboard.latin.LatinIME

/** Holds the keyboard view of the running service. Skeleton: the keyboard engine (issue 4) fills it. */
class KeyboardSwitcher private constructor() {
    var mainKeyboardView: MainKeyboardView? = null
        private set
    val keyboard: Keyboard? get() = null
    private var ime: LatinIME? = null
    private var listener: KeyboardActionListener? = null

    fun init(ime: LatinIME, listener: KeyboardActionListener) {
        this.ime = ime
        this.listener = listener
    }

    fun onCreateInputView(): View = MainKeyboardView(ime!!, null).also { mainKeyboardView = it }

    fun loadKeyboard() {}

    fun setAlphabetKeyboard() {}

    fun setSymbolsKeyboard() {}

    fun setNumpadKeyboard() {}

    fun setOneHandedModeEnabled(enabled: Boolean) {}

    companion object {
        private val instance = KeyboardSwitcher()
        @JvmStatic fun getInstance() = instance
    }
}
