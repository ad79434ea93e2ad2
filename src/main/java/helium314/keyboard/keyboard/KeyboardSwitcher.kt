/*
 * Keeps one shared switcher between the service and its keyboard view. init stores the service and
 * its listener, onCreateInputView makes the view, and loadKeyboard builds a fresh
 * KeyboardLayoutSet and shows the letter page. Taps from the view reach the private actions
 * listener. It handles the page-switch codes itself and forwards every other code to the service
 * before it updates shift. show is the one place a page becomes current: it sets keyboard, hands
 * the page to the view and to the calibration, and drops shift lock on any page but shifted
 * letters. init must run before onCreateInputView, which dereferences ime with !!.
 */
package helium314.keyboard.keyboard

import android.content.res.Configuration
import android.view.ContextThemeWrapper
import android.view.View
import androidx.core.content.edit
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_ALPHA
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_CAPS_LOCK
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_NUMPAD
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SHIFT
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SYMBOLS
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SYMBOL_ALPHA
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.ravon.calibration.RavonCalibration
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.settings.createPrefKeyForBooleanSettings
import helium314.keyboard.latin.settings.findIndexOfDefaultSetting
import helium314.keyboard.latin.utils.FoldableUtils
import helium314.keyboard.latin.utils.ResourceUtils
import helium314.keyboard.latin.utils.prefs

/**
 * Holds the keyboard view of the running service and the pages of the current subtype. The
 * layout-switch keys change the page here; shift is kept here too and also reported on.
 */
class KeyboardSwitcher private constructor() {
    var mainKeyboardView: MainKeyboardView? = null
        private set
    /**
     * The page last passed to show; its element decides what the toggle key and the shift logic do
     * next.
     */
    var keyboard: Keyboard? = null
        private set
    private var ime: LatinIME? = null
    private var listener: KeyboardActionListener? = null
    /**
     * Replaced on every loadKeyboard, which discards the previously cached pages.
     */
    private var layoutSet: KeyboardLayoutSet? = null
    /**
     * True only while the shifted page was reached through caps lock.
     */
    private var shiftLocked = false

    private val actions = object : KeyboardActionListener {
        override fun onCodeInput(code: Int, x: Int, y: Int) {
            when (code) {
                CODE_ALPHA -> setAlphabetKeyboard()
                CODE_SYMBOLS -> setSymbolsKeyboard()
                CODE_NUMPAD -> setNumpadKeyboard()
                // Example: on ALPHABET_SHIFTED isAlphabet is true, so the toggle opens symbols; on
                // symbols or the numpad it returns to unshifted letters.
                CODE_SYMBOL_ALPHA -> if (keyboard?.mId?.element?.isAlphabet == true) setSymbolsKeyboard() else setAlphabetKeyboard()
                else -> {
                    // The service receives every code here, shift and caps lock included, before
                    // the page changes.
                    listener?.onCodeInput(code, x, y)
                    // Read before any change, so the branches below act on the page the tap was
                    // made on.
                    val shifted = keyboard?.mId?.element == KeyboardElement.ALPHABET_SHIFTED
                    when {
                        // Shift toggles between the two letter pages. On a locked shifted page it
                        // also unlocks, because setShifted(false, false) clears the lock.
                        code == CODE_SHIFT -> setShifted(!shifted, false)
                        // Unlocked: setShifted(true, true) shows shifted letters and locks.
                        // Locked: setShifted(false, true) leaves the lock false and shows plain
                        // letters.
                        code == CODE_CAPS_LOCK -> setShifted(!shiftLocked, true)
                        // a shift without lock holds for one letter
                        code > 0 && shifted && !shiftLocked -> setShifted(false, false)
                    }
                }
            }
        }

        // holding a key types its first long-press letter, as a tap of that letter would
        override fun onLongPressKey(key: Key) {
            // The first long-press entry is typed as its first code point, reported at the key's
            // top-left corner rather than the touch point. A key without entries goes to the
            // service's onLongPressKey.
            key.moreKeys.firstOrNull()?.let { onCodeInput(it.codePointAt(0), key.x, key.y) } ?: listener?.onLongPressKey(key)
        }
    }

    fun init(ime: LatinIME, listener: KeyboardActionListener) {
        this.ime = ime
        this.listener = listener
    }

    /**
     * Throws if init has not run, because ime is dereferenced with !!.
     */
    fun onCreateInputView(): View = MainKeyboardView(ime!!, null).also {
        it.setKeyboardActionListener(actions)
        mainKeyboardView = it
        loadKeyboard()
    }

    /** Builds the pages of the current subtype at the configured size in the current theme, and shows letters. */
    fun loadKeyboard() {
        // Does nothing before init.
        val ime = ime ?: return
        RichInputMethodManager.init(ime)
        val settings = Settings.getValues()
        // Wrapping the service in the chosen key style's theme lets the pages be built with that
        // view style.
        val theme = ContextThemeWrapper(ime, KeyboardTheme.getKeyboardTheme(ime).mStyleId)
        layoutSet = KeyboardLayoutSet.Builder(theme, null)
            .setKeyboardGeometry(ResourceUtils.getDefaultKeyboardWidth(ime), ResourceUtils.getKeyboardHeight(ime.resources, settings))
            .setSubtype(RichInputMethodManager.getInstance().currentSubtype)
            .setSettings(settings)
            .build()
        mainKeyboardView?.setColors(KeyboardTheme.getThemeColors(ime))
        // Every load ends on unshifted letters with shift lock cleared.
        setAlphabetKeyboard()
    }

    fun setAlphabetKeyboard() = setShifted(false, false)

    fun setSymbolsKeyboard() = show(KeyboardElement.SYMBOLS)

    fun setNumpadKeyboard() = show(KeyboardElement.NUMPAD)

    /** Stores the choice for the current posture, rereads the settings and rebuilds the keyboard. */
    fun setOneHandedModeEnabled(enabled: Boolean) {
        val ime = ime ?: return
        val landscape = ime.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // The stored key depends on orientation and fold state, so each posture keeps its own
        // choice.
        val index = findIndexOfDefaultSetting(landscape, FoldableUtils.isFolded())
        ime.prefs().edit { putBoolean(createPrefKeyForBooleanSettings("one_handed_mode_enabled", index, 3), enabled) }
        val values = Settings.getValues()
        // Settings are reloaded with the current locale and input attributes before the rebuild,
        // so the builder reads the new one-handed value.
        Settings.loadSettings(ime, values.mLocale, values.mInputAttributes)
        loadKeyboard()
    }

    private fun setShifted(shifted: Boolean, locked: Boolean) {
        // The lock can only be set together with shift.
        shiftLocked = shifted && locked
        show(if (shifted) KeyboardElement.ALPHABET_SHIFTED else KeyboardElement.ALPHABET)
    }

    private fun show(element: KeyboardElement) {
        // Before any set exists nothing changes, not even shift lock.
        val next = layoutSet?.getKeyboard(element) ?: return
        if (element != KeyboardElement.ALPHABET_SHIFTED) shiftLocked = false
        keyboard = next
        mainKeyboardView?.setKeyboard(next)
        RavonCalibration.onKeyboard(next)
    }

    companion object {
        private val instance = KeyboardSwitcher()
        @JvmStatic fun getInstance() = instance
    }
}
