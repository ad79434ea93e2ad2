/*
 * The pages of one subtype's keyboard at one size. The builder takes what the settings decide;
 * pages are built on first use and kept, so a page is the same Keyboard object each time.
 */
package helium314.keyboard.keyboard

import android.content.Context
import android.view.inputmethod.EditorInfo
import helium314.keyboard.keyboard.internal.KeyboardParams
import helium314.keyboard.keyboard.internal.keyboard_parser.KeyboardParser
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.RichInputMethodSubtype
import helium314.keyboard.latin.settings.SettingsValues
import helium314.keyboard.latin.utils.LayoutType

/**
 * Only the Builder can create a set, through this private constructor.
 */
class KeyboardLayoutSet private constructor(private val context: Context, private val params: Params) {
    private class Params {
        var width = 0
        var height = 0
        var subtype: RichInputMethodSubtype? = null
        var numberRow = false
        var numberRowInSymbols = false
        var languageSwitchKey = false
        var emojiKey = false
        var voiceInputKey = false
        var splitLayout = false
        var oneHandedMode = false
    }

    /**
     * Holds the pages built so far, one per element. getOrPut builds a page on its first request
     * only, so a later setting change reaches no cached page; it takes effect only in a newly
     * built set.
     */
    private val keyboards = HashMap<KeyboardElement, Keyboard>()

    /** One-handed mode narrows the keyboard to this share of the width. */
    fun getKeyboard(element: KeyboardElement): Keyboard = keyboards.getOrPut(element) {
        // Without a subtype from the builder, the manager's current subtype is read each time a
        // page is built, not when the set is built.
        val subtype = params.subtype ?: RichInputMethodManager.getInstance().currentSubtype
        // Example: width 1080 with one-handed mode gives 1080 × 0.8 = 864; toInt drops any
        // fraction.
        val width = if (params.oneHandedMode) (params.width * ONE_HANDED_WIDTH).toInt() else params.width
        val id = KeyboardId(subtype, element, width, params.height)
        // Both alphabet pages share one layout name, and the parser upper-cases the shifted one. A
        // subtype without its own symbols or numpad layout gets that type's default.
        val layout = when (element) {
            KeyboardElement.ALPHABET, KeyboardElement.ALPHABET_SHIFTED -> subtype.mainLayoutName
            KeyboardElement.SYMBOLS, KeyboardElement.SYMBOLS_SHIFTED -> subtype.layouts[LayoutType.SYMBOLS] ?: LayoutType.SYMBOLS.default
            KeyboardElement.NUMPAD -> subtype.layouts[LayoutType.NUMPAD] ?: LayoutType.NUMPAD.default
        }
        // Alphabet pages follow the number-row option and symbol pages the separate symbols
        // option. The numpad never gets a number row because isAlphaOrSymbol is false for it.
        val numberRow = if (element.isAlphabet) params.numberRow else element.isAlphaOrSymbol && params.numberRowInSymbols
        KeyboardParser(context).build(KeyboardParams(id), layout, numberRow)
    }

    /**
     * Returns the cached page, so a preview and the live keyboard of one set are the same object.
     */
    fun buildPreview(element: KeyboardElement): Keyboard = getKeyboard(element)

    /**
     * Each setter returns the builder so calls chain; an option left unset keeps the Params
     * default of false, zero size or no subtype.
     */
    class Builder(private val context: Context, @Suppress("unused") editorInfo: EditorInfo?) {
        private val params = Params()

        fun setKeyboardGeometry(width: Int, height: Int) = apply { params.width = width; params.height = height }
        fun setSubtype(subtype: RichInputMethodSubtype) = apply { params.subtype = subtype }
        fun setNumberRowEnabled(enabled: Boolean) = apply { params.numberRow = enabled }
        fun setNumberRowInSymbolsEnabled(enabled: Boolean) = apply { params.numberRowInSymbols = enabled }
        fun setLanguageSwitchKeyEnabled(enabled: Boolean) = apply { params.languageSwitchKey = enabled }
        fun setEmojiKeyEnabled(enabled: Boolean) = apply { params.emojiKey = enabled }
        fun setVoiceInputKeyEnabled(enabled: Boolean) = apply { params.voiceInputKey = enabled }
        fun setSplitLayoutEnabled(enabled: Boolean) = apply { params.splitLayout = enabled }
        fun setOneHandedModeEnabled(enabled: Boolean) = apply { params.oneHandedMode = enabled }
        /** The page options the settings decide, the same for the keyboard and its previews. */
        fun setSettings(settings: SettingsValues) = setNumberRowEnabled(settings.mShowsNumberRow)
            .setNumberRowInSymbolsEnabled(settings.mShowsNumberRowInSymbols)
            .setLanguageSwitchKeyEnabled(settings.isLanguageSwitchKeyEnabled)
            .setEmojiKeyEnabled(settings.mShowsEmojiKey)
            .setVoiceInputKeyEnabled(settings.mShowsVoiceInputKey)
            .setSplitLayoutEnabled(settings.mIsSplitKeyboardEnabled)
            .setOneHandedModeEnabled(settings.mOneHandedModeEnabled)
        // Hands over the builder's own Params rather than a copy, so setters called on the builder
        // afterwards still change pages the set has not built yet.
        fun build() = KeyboardLayoutSet(context, params)
    }

    companion object {
        /**
         * Share of the configured width that a one-handed keyboard occupies.
         */
        const val ONE_HANDED_WIDTH = 0.8f
    }
}
