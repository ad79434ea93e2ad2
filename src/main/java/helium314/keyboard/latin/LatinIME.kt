package helium314.keyboard.latin

import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import helium314.keyboard.event.Event
import helium314.keyboard.keyboard.Key
import helium314.keyboard.keyboard.KeyboardActionListener
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_DELETE
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_ENTER
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_LANGUAGE_SWITCH
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.KeyboardTheme
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.ComposedData
import helium314.keyboard.latin.personalization.PersonalizationHelper
import helium314.keyboard.latin.ravon.RavonCalculator
import helium314.keyboard.latin.ravon.RavonEmojiSearch
import helium314.keyboard.latin.ravon.RavonHiddenSuggestions
import helium314.keyboard.latin.ravon.RavonLatinTyping
import helium314.keyboard.latin.ravon.RavonPersonalization
import helium314.keyboard.latin.ravon.RavonUzbekDictionary
import helium314.keyboard.latin.ravon.RavonWritingPreferences
import helium314.keyboard.latin.ravon.calibration.RavonCalibration
import helium314.keyboard.latin.settings.InputAttributes
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.settings.SettingsValuesForSuggestion
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.latin.utils.prefs

/**
 * The keyboard service: keys from the keyboard view come to [onCodeInput], letters build a composing
 * word, separators commit it (converted to the layout's script when asked), and the strip above the
 * keys shows the dictionary's suggestions, the calculator's result and the R key.
 */
class LatinIME : InputMethodService(), KeyboardActionListener {
    /** The view group the writing tools open their inline draft in; null until the input view exists. */
    var ravonDraftHost: ViewGroup? = null
        private set

    private val connection = RichInputConnection(this)
    /** The R menu, its dialogs and its inline draft, for the service's lifetime. */
    internal val writingTools by lazy { RavonWritingTools(this) }
    private val composing = StringBuilder()
    private var dictionary: RavonUzbekDictionary? = null
    private var strip: LinearLayout? = null
    /** The row holding the R key and the strip's words; it takes the theme's strip background. */
    private var stripRow: LinearLayout? = null
    private var stripTextColor = Color.BLACK
    /** What the strip shows: the words, and what tapping one does. */
    private var offers: List<Pair<String, () -> Unit>> = emptyList()
    /** The last word the service converted, kept until the next key so backspace can undo it. */
    private var conversion: Conversion? = null
    /** The last suggestion picked, kept until the next key so backspace can revert and unlearn it. */
    private var pick: Pick? = null

    private class Conversion(val original: String, val converted: String, val separator: String)
    private class Pick(val word: String, val ngram: NgramContext)

    override fun onCreate() {
        super.onCreate()
        RavonAppearance.upgrade(prefs())
        RavonWritingPreferences.upgrade(prefs())
        RichInputMethodManager.init(this)
        RavonCalibration.initialize(this)
        KeyboardSwitcher.getInstance().init(this, this)
    }

    override fun onCreateInputView(): View {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(stripItem("R") { onToolbarKey(ToolbarKey.RAVON_TOOLS) }.apply { tag = ToolbarKey.RAVON_TOOLS })
        val words = LinearLayout(this)
        row.addView(HorizontalScrollView(this).apply { addView(words) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        strip = words
        stripRow = row
        val draft = FrameLayout(this)
        ravonDraftHost = draft
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(row)
            addView(draft)
            addView(KeyboardSwitcher.getInstance().onCreateInputView())
        }.also { applyStripColors(); showOffers() }
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        RavonCalibration.onEditor(attribute)
        loadSettings(attribute)
        composing.clear()
        conversion = null
        pick = null
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        KeyboardSwitcher.getInstance().loadKeyboard()
        applyStripColors()
        updateSuggestions()
    }

    override fun onFinishInput() {
        commitComposing()
        super.onFinishInput()
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // the cursor left the word being typed (a tap elsewhere, the editor cleared): that word is done
        if (composing.isEmpty() || (newSelStart == newSelEnd && newSelEnd == candidatesEnd)) return
        composing.clear()
        connection.finishComposingText()
        updateSuggestions()
    }

    override fun onDestroy() {
        writingTools.close()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        writingTools.isEditingDraft() && writingTools.handleDraftHardwareKey(event) || super.onKeyDown(keyCode, event)

    override fun onCodeInput(code: Int, x: Int, y: Int) {
        onEvent(Event(code, if (code > 0) String(Character.toChars(code)) else null))
    }

    override fun onLongPressKey(key: Key) {}

    private fun onEvent(event: Event) {
        // an open draft takes the keys first
        if (writingTools.isEditingDraft() && writingTools.handleDraftEvent(event)) return
        val lastConversion = conversion.also { conversion = null }
        val lastPick = pick.also { pick = null }
        if (event.isFunctionalKeyEvent) {
            when (event.keyCode) {
                CODE_DELETE -> onDelete(lastConversion, lastPick)
                CODE_ENTER -> { commitComposing(); onEnter() }
                CODE_LANGUAGE_SWITCH -> { commitComposing(); RichInputMethodManager.getInstance().switchToNextSubtype(); reloadRavonKeyboard() }
            }
            updateSuggestions()
            return
        }
        val text = event.textToCommit?.toString() ?: return
        if (text.all(::isWordChar)) {
            composing.append(text)
            connection.setComposingText(composing, 1)
            updateSuggestions()
            return
        }
        val (original, converted) = commitComposing()
        connection.commitText(text, 1)
        if (original != converted) conversion = Conversion(original, converted, text)
        if (text == "=") {
            val result = RavonCalculator.resultForText(connection.getTextBeforeCursor(MAX_CONTEXT, 0)?.toString().orEmpty())
            if (result != null) return showOffers(listOf(result to { connection.commitText(result, 1); updateSuggestions() }))
        }
        updateSuggestions()
        // the keep offer only where the exception can be stored (Latin words), the backspace undo for any
        conversion?.takeIf { RavonLatinTyping.exceptionKey(it.original) != null }?.let { kept -> showOffers(listOf(getString(R.string.ravon_keep_word_unconverted) to { keepUnconverted(kept) })) }
    }

    private fun onDelete(lastConversion: Conversion?, lastPick: Pick?) {
        when {
            composing.isNotEmpty() -> {
                composing.setLength(composing.length - 1)
                connection.setComposingText(composing, 1)
            }
            lastConversion != null -> revert(lastConversion)
            lastPick != null -> {
                RavonPersonalization.onUnlearn(this, Settings.getValues(), lastPick.word, lastPick.ngram)
                connection.deleteTextBeforeCursor(lastPick.word.length + 1)
            }
            else -> connection.deleteTextBeforeCursor(1)
        }
    }

    /** Runs the editor's action when it asks for one with Enter, else types a newline. */
    private fun onEnter() {
        val options = currentInputEditorInfo?.imeOptions ?: 0
        val action = options and EditorInfo.IME_MASK_ACTION
        if (action > EditorInfo.IME_ACTION_NONE && options and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0) currentInputConnection?.performEditorAction(action)
        else connection.commitText("\n", 1)
    }

    /** Puts the word back as it was typed, with the separator that followed it. */
    private fun revert(kept: Conversion) {
        val before = connection.getTextBeforeCursor(kept.converted.length + kept.separator.length, 0)?.toString()
        if (before != kept.converted + kept.separator) return
        connection.deleteTextBeforeCursor(before.length)
        connection.commitText(kept.original + kept.separator, 1)
    }

    private fun keepUnconverted(kept: Conversion) {
        RavonLatinTyping.addException(this, kept.original)
        revert(kept)
        updateSuggestions()
    }

    /**
     * Commits the composing word, converted when the typing options ask for it, and tells the
     * personalization. Returns the word as typed and as committed.
     */
    private fun commitComposing(): Pair<String, String> {
        if (composing.isEmpty()) return "" to ""
        val word = composing.toString()
        composing.clear()
        val ngram = ngramBefore(word.length)
        connection.finishComposingText()
        val converted = conversionOf(word)
        if (converted != null) {
            connection.deleteTextBeforeCursor(word.length)
            connection.commitText(converted, 1)
        }
        learn(converted ?: word, ngram, false)
        return word to (converted ?: word)
    }

    private fun conversionOf(word: String): String? {
        val prefs = prefs()
        if (RavonLatinTyping.isException(this, word)) return null
        return (if (prefs.getBoolean("ravon_latin_typing", false)) RavonLatinTyping.replacement(this, connection, word) else null)
            ?: if (prefs.getBoolean("ravon_cyrillic_typing", false))
                RavonLatinTyping.cyrillicReplacement(connection, word) else null
    }

    private fun learn(word: String, ngram: NgramContext, manual: Boolean) {
        val values = Settings.getValues()
        RavonPersonalization.onCommit(this, values, word, ngram, manual, false, false)
        if (RavonPersonalization.allowed(values)) PersonalizationHelper.addUzbekHistoryWord(this, word)
    }

    private fun ngramBefore(skip: Int): NgramContext =
        NgramContext.fromText(connection.getTextBeforeCursor(MAX_CONTEXT, 0)?.dropLast(skip))

    private fun pickSuggestion(word: String) {
        val ngram = ngramBefore(composing.length)
        composing.clear()
        connection.setComposingText(word, 1)
        connection.finishComposingText()
        connection.commitText(" ", 1)
        learn(word, ngram, true)
        updateSuggestions()
        pick = Pick(word, ngram)
    }

    private fun updateSuggestions() {
        val dictionary = dictionary ?: return showOffers(emptyList())
        if (!Settings.getValues().needsToLookupSuggestions()) return showOffers(emptyList())
        val typed = composing.toString()
        val words = dictionary.getSuggestions(
            ComposedData(false, typed), ngramBefore(typed.length), 0, SettingsValuesForSuggestion(false), 0, 1f, FloatArray(0)
        ).map { it.mWord }.filter { it != typed && !RavonHiddenSuggestions.contains(this, it) }.distinct()
        showOffers(words.map { word -> word to { pickSuggestion(word) } })
        strip?.let { row -> (0 until row.childCount).forEach { i -> row.getChildAt(i).setOnLongClickListener { onSuggestionLongPress(words[i]); true } } }
    }

    private fun onSuggestionLongPress(word: String) {
        writingTools.showSuggestionActions(word)
    }

    private fun showOffers(list: List<Pair<String, () -> Unit>> = offers) {
        offers = list
        val strip = strip ?: return
        strip.removeAllViews()
        list.forEach { (word, action) -> strip.addView(stripItem(word, action)) }
    }

    /** The strip in the current theme's colours, as the theme preview shows it: words (from their next showOffers) and R key in the suggestion colour. */
    private fun applyStripColors() {
        val row = stripRow ?: return
        val colors = KeyboardTheme.getThemeColors(this)
        stripTextColor = colors.get(ColorType.SUGGESTION_AUTO_CORRECT)
        colors.setBackground(row, ColorType.STRIP_BACKGROUND)
        (row.getChildAt(0) as TextView).setTextColor(stripTextColor)
    }

    private fun stripItem(text: String, action: () -> Unit) = TextView(this).apply {
        this.text = text
        setTextColor(stripTextColor)
        textSize = 18f
        setPadding(24, 12, 24, 12)
        setOnClickListener { action() }
    }

    private fun onToolbarKey(key: ToolbarKey) {
        when (key) {
            ToolbarKey.RAVON_TOOLS -> {
                commitComposing()
                writingTools.show()
            }
        }
    }

    /** Shown words, for the writing tools and tests. */
    val suggestions: List<String> get() = offers.map { it.first }

    /** Taps the shown word [word]; false when it is not shown. */
    fun tapSuggestion(word: String): Boolean {
        val action = offers.firstOrNull { it.first == word }?.second ?: return false
        action()
        return true
    }

    fun refreshRavonActionUndo() {
        conversion = null
        pick = null
        updateSuggestions()
    }

    fun removeSuggestion(word: String) {
        showOffers(offers.filterNot { it.first == word })
    }

    /** Drops what did not come from the dictionary (calculator result, keep-word offer) and looks again. */
    fun removeExternalSuggestions() {
        conversion = null
        updateSuggestions()
    }

    /**
     * Shows the emoji matching the word being typed, or else the word just before the cursor (the R
     * key commits the word being typed), or the first few, in the strip; tapping one types it in
     * place of that word.
     */
    fun launchEmojiSearch() {
        val word = composing.toString().ifEmpty {
            connection.getTextBeforeCursor(MAX_CONTEXT, 0)?.takeLastWhile(::isWordChar)?.toString().orEmpty()
        }
        showOffers(RavonEmojiSearch.query(word).map { emoji ->
            emoji to {
                if (composing.isNotEmpty()) { composing.clear(); connection.setComposingText("", 1); connection.finishComposingText() }
                else connection.deleteTextBeforeCursor(word.length)
                connection.commitText(emoji, 1)
                updateSuggestions()
            }
        })
    }

    fun reloadRavonKeyboard() {
        loadSettings(currentInputEditorInfo)
        KeyboardSwitcher.getInstance().loadKeyboard()
        applyStripColors()
        updateSuggestions()
    }

    /** Settings for the current subtype and editor, and the dictionary for the subtype's locale. */
    private fun loadSettings(editorInfo: EditorInfo?) {
        val subtype = RichInputMethodManager.getInstance().currentSubtype
        Settings.loadSettings(this, subtype.locale, InputAttributes(editorInfo))
        if (dictionary?.mLocale != subtype.locale) dictionary = RavonUzbekDictionary(applicationContext, subtype.locale)
    }

    companion object {
        private const val MAX_CONTEXT = 128
        private const val APOSTROPHES = "'ʻʼ‘’`"

        /** Letters, digits and apostrophes build a word; anything else ends it. */
        private fun isWordChar(c: Char) = c.isLetterOrDigit() || c in APOSTROPHES
    }
}
