/*
 * Runs the real input service against a Robolectric EditText. `start` writes the layout and flag
 * prefs, creates LatinIME, shows its window and binds a fresh editor's connection. Text then goes
 * in through `onCodeInput` or key touches and is read back from the editor, the suggestion strip
 * and the personal lexicon. `start` can run again within one test, replacing `ime` and `editor`
 * with new ones under other field options.
 */
package helium314.keyboard.latin

import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_DELETE
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_ENTER
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_LANGUAGE_SWITCH
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SHIFT
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.KeyboardTheme
import helium314.keyboard.keyboard.RavonTheme
import helium314.keyboard.keyboard.touchKey
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.personalization.PersonalizationHelper
import helium314.keyboard.latin.ravon.RavonHiddenSuggestions
import helium314.keyboard.latin.ravon.RavonLatinTyping
import helium314.keyboard.latin.ravon.RavonPersonalLexicon
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.latin.utils.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LatinIMETest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var ime: LatinIME
    private lateinit var editor: EditText

    private fun start(layout: String, vararg flags: String, field: EditText.() -> Unit = {}) {
        // Each flag becomes a true boolean pref; `commit` writes synchronously, so the service
        // created next reads them.
        context.prefs().edit().putString("ravon_current_layout", layout).apply {
            flags.forEach { putBoolean(it, true) }
        }.commit()
        // `create()` runs the service's onCreate before the view is made.
        ime = Robolectric.buildService(LatinIME::class.java).create().get()
        ime.setInputView(ime.onCreateInputView())
        // the host shows the keyboard's window, so the view's delayed work (long press) runs
        context.getSystemService(WindowManager::class.java).addView(ime.window.window!!.decorView, WindowManager.LayoutParams())
        // `field` runs before the connection is made, so options it sets such as single line or
        // IME flags are the ones the editor reports.
        editor = EditText(context).apply(field)
        val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; packageName = "app" }
        val connection = editor.onCreateInputConnection(info)
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        ime.onStartInputView(info, false)
    }

    /**
     * Sends each Char's UTF-16 code straight to the service at (0, 0), skipping key lookup and
     * touch handling.
     */
    private fun type(text: String) = text.forEach { ime.onCodeInput(it.code, 0, 0) }
    private val text get() = editor.text.toString()

    @Test fun typesLatinWordAndTapsSuggestion() {
        start("uzbek")
        type("sal")
        assertEquals("sal", text)
        assertTrue(ime.suggestions.toString(), ime.tapSuggestion("salom"))
        // The pick replaces the composing "sal" and adds a space.
        assertEquals("salom ", text)
        // A single delete right after the pick is expected to remove the whole picked word and its
        // space.
        ime.onCodeInput(CODE_DELETE, 0, 0)
        assertEquals("", text)
        // Waits for the lexicon's pending work, so `stats` reads its settled state; the undone
        // pick must leave no record.
        RavonPersonalLexicon.getInstance(context).awaitIdle()
        assertEquals(null, RavonPersonalLexicon.getInstance(context).stats("salom"))
    }

    @Test fun wordEndsWhenTheEditorIsClearedUnderIt() {
        start("uzbek")
        type("sal")
        editor.setText("")
        // Reports a cursor at 3 although the editor is now empty; the next letter must start a new
        // word, giving "a" rather than rebuilding "sala".
        ime.onUpdateSelection(3, 3, 0, 0, -1, -1)
        type("a")
        assertEquals("a", text)
    }

    @Test fun languageKeyMovesToTheNextLayout() {
        start("uzbek")
        val switcher = KeyboardSwitcher.getInstance()
        switcher.touchKey(CODE_LANGUAGE_SWITCH)
        // From "uzbek" the language key is expected to move to "uzbek_new", whose "ş" then types.
        assertEquals("uzbek_new", switcher.keyboard!!.mId.subtype.mainLayoutName)
        type("ş")
        assertEquals("ş", text)
    }

    @Test fun typesWhatTheShiftedPageShows() {
        start("uzbek")
        val switcher = KeyboardSwitcher.getInstance()
        // Shift applies only to "S"; the second shift is used up by the space, so the last "a"
        // stays lowercase: "Sa a".
        listOf(CODE_SHIFT, 'S'.code, 'a'.code, CODE_SHIFT, ' '.code, 'a'.code).forEach { switcher.touchKey(it) }
        assertEquals("Sa a", text)
    }

    @Test fun enterRunsTheFieldsActionOrTypesNewline() {
        var action = 0
        // A single-line field with the DONE action, whose listener records the action id and
        // consumes it.
        start("uzbek") { setSingleLine(); imeOptions = EditorInfo.IME_ACTION_DONE; setOnEditorActionListener { _, id, _ -> action = id; true } }
        type("ha")
        ime.onCodeInput(CODE_ENTER, 0, 0)
        // Enter runs the action and adds nothing to the text.
        assertEquals("ha" to EditorInfo.IME_ACTION_DONE, text to action)
        // A plain multi-line field: enter types a newline.
        start("uzbek")
        type("ha")
        ime.onCodeInput(CODE_ENTER, 0, 0)
        assertEquals("ha\n", text)
    }

    @Test fun holdingAKeyTypesItsLongPressLetter() {
        start("uzbek_new_wide")
        val switcher = KeyboardSwitcher.getInstance()
        // Holding for 1000 ms advances the looper far enough for the long press to fire; the
        // expected result is "ö" from "o" and "Ö" from shifted "O".
        switcher.touchKey('o'.code, 1000)
        switcher.touchKey(CODE_SHIFT)
        switcher.touchKey('O'.code, 1000)
        // The shift above is used up by the long-pressed "O", so "a" stays lowercase.
        switcher.touchKey('a'.code)
        assertEquals("öÖa", text)
    }

    @Test fun stripTakesTheThemeColoursAgainOnReload() {
        start("uzbek")
        RavonTheme.OSMON.select(context.prefs())
        ime.reloadRavonKeyboard()
        // The strip's tools key is found by its tag, and its parent's background is the strip
        // colour.
        val rKey = ime.window.window!!.decorView.findViewWithTag<TextView>(ToolbarKey.RAVON_TOOLS)
        val colors = KeyboardTheme.getThemeColors(context)
        // Both colours must equal the current theme's, read after OSMON was selected and the
        // keyboard reloaded.
        assertEquals(colors.get(ColorType.STRIP_BACKGROUND), ((rKey.parent as View).background as ColorDrawable).color)
        assertEquals(colors.get(ColorType.SUGGESTION_AUTO_CORRECT), rKey.currentTextColor)
    }

    @Test fun typesCyrillicWord() {
        start("uzbek_cyrillic")
        type("сал")
        // At least one suggestion must begin with the typed Cyrillic prefix.
        assertTrue(ime.suggestions.toString(), ime.suggestions.any { it.startsWith("сал") })
        type("ом ")
        assertEquals("салом ", text)
    }

    @Test fun mixedEnglishContinuesTermAndAddsEnglishLocale() {
        start("uzbek", "ravon_mixed_english")
        type("meetingga ")
        // After the mixed term and a space, the first three suggestions are fixed, and US English
        // is the only secondary locale.
        assertEquals(listOf("boraman", "kechikaman", "qatnashaman"), ime.suggestions.take(3))
        assertEquals(listOf(Locale.US), Settings.getValues().mSecondaryLocales)
        context.prefs().edit().putBoolean("ravon_mixed_english", false).commit()
        // With the pref turned off and the keyboard reloaded, both the continuations and the
        // English locale must go.
        ime.reloadRavonKeyboard()
        assertFalse(ime.suggestions.toString(), "boraman" in ime.suggestions)
        assertEquals(emptyList<Locale>(), Settings.getValues().mSecondaryLocales)
    }

    @Test fun convertsOnSpaceUndoesAndKeepsException() {
        start("uzbek_new", "ravon_latin_typing")
        type("o'zbek ")
        val converted = text
        // Space converts the word, so the text differs from what was typed.
        assertTrue(converted, converted != "o'zbek ")
        // A delete right after the conversion restores the typed word and keeps its space.
        ime.onCodeInput(CODE_DELETE, 0, 0)
        assertEquals("o'zbek ", text)
        type("o'zbek ")
        // The same word typed again is converted again, after the restored one.
        assertEquals("o'zbek $converted", text)
        // Picking the keep option undoes this conversion and records the word as an exception, so
        // the third typing below stays as typed.
        assertTrue(ime.suggestions.toString(), ime.tapSuggestion(context.getString(R.string.ravon_keep_word_unconverted)))
        assertEquals("o'zbek o'zbek ", text)
        assertTrue(RavonLatinTyping.isException(context, "o'zbek"))
        type("o'zbek ")
        assertEquals("o'zbek o'zbek o'zbek ", text)
    }

    @Test fun convertsCyrillicOnPunctuation() {
        start("uzbek", "ravon_cyrillic_typing")
        type("салом,")
        // A comma also ends the word, and the Cyrillic word is turned into Latin with the comma
        // kept.
        assertEquals("salom,", text)
        // No keep option is offered for this direction.
        assertFalse(ime.suggestions.toString(), context.getString(R.string.ravon_keep_word_unconverted) in ime.suggestions)
        ime.onCodeInput(CODE_DELETE, 0, 0)
        assertEquals("салом,", text)
    }

    @Test fun offersCalculatorResult() {
        start("uzbek")
        type("2+3*4=")
        // The only suggestion is the result, with multiplication first: 3*4 = 12, plus 2 gives 14.
        assertEquals(listOf("14"), ime.suggestions)
        ime.tapSuggestion("14")
        // The result is appended after "=" with no space.
        assertEquals("2+3*4=14", text)
    }

    @Test fun hiddenWordIsKeptOut() {
        start("uzbek")
        type("sal")
        assertTrue(ime.suggestions.contains("salom"))
        // `hide` records the word, and `removeSuggestion` drops it from the strip now showing.
        RavonHiddenSuggestions.hide(context, "salom")
        ime.removeSuggestion("salom")
        assertFalse(ime.suggestions.contains("salom"))
        type("o")
        // Typing on must not bring the hidden word back.
        assertFalse(ime.suggestions.toString(), ime.suggestions.contains("salom"))
    }

    /** Host launcher: `mvn -B test -Dtest=LatinIMETest#host -Dravon.layout=uzbek_new -Dravon.keys="salom "`. */
    @Test fun host() {
        // Without the property the test returns at once, so a normal run does nothing here.
        val keys = System.getProperty("ravon.keys") ?: return
        // Latin typing is always on for this launcher; the layout defaults to "uzbek".
        start(System.getProperty("ravon.layout") ?: "uzbek", "ravon_latin_typing")
        type(keys)
        println("editor: [$text] strip: ${ime.suggestions}")
    }

    @Test fun learnsOnCommitButNotInANoLearningField() {
        start("uzbek")
        type("qalampirmunchoq ")
        val lexicon = RavonPersonalLexicon.getInstance(context)
        lexicon.awaitIdle()
        // A word ended by a space is learned with one use.
        assertEquals(1, lexicon.stats("qalampirmunchoq")?.uses)
        // A new service and field that report no personalised learning; the word typed there must
        // not be recorded.
        start("uzbek") { imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING }
        type("sholg'om ")
        lexicon.awaitIdle()
        assertEquals(null, lexicon.stats("sholg'om"))
        // The history holds only the word learned in the first field.
        assertEquals(setOf("qalampirmunchoq"), PersonalizationHelper.history(context))
    }
}
