/*
 * Exercises the tools menu behind the toolbar's tools key. `start` binds an EditText whose text is
 * fully selected, with the online prefs and optional private options, and shows the keyboard
 * window. `menu` clicks the tools key, then an entry in the dialog it opens. Clicks, list picks
 * and dialog buttons each idle the main looper afterwards, so posted work runs before the checks.
 * Online tests start WritingService and wait with `until`; the client test replaces the transport
 * with a lambda that keeps the body it was sent.
 */
package helium314.keyboard.latin

import android.app.AlertDialog
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_DELETE
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SHIFT
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SYMBOL_ALPHA
import helium314.keyboard.keyboard.KeyboardElement
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.touchKey
import helium314.keyboard.latin.ravon.RavonOnlineClient
import helium314.keyboard.latin.ravon.RavonPhrases
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.latin.utils.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.WritingService
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RavonWritingToolsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var ime: LatinIME
    private lateinit var input: View
    private lateinit var editor: EditText
    private val text get() = editor.text.toString()

    private fun start(text: String, online: Boolean = false, options: String? = null) {
        // Every start writes a 24-character code; the online flag is off unless asked for.
        context.prefs().edit().putBoolean("ravon_online_enabled", online).putString("ravon_online_code", "c".repeat(24)).commit()
        ime = Robolectric.buildService(LatinIME::class.java).create().get()
        input = ime.onCreateInputView()
        ime.setInputView(input)
        // The whole text is selected, so the tools act on all of it.
        editor = EditText(context).apply { setText(text); setSelection(0, text.length) }
        // With options given, the field also reports this app's package and the test editor's id;
        // without them it is a plain text field of another package.
        val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; packageName = "app"; privateImeOptions = options?.also { packageName = context.packageName; fieldId = R.id.ravon_test_editor } }
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(editor.onCreateInputConnection(info), info)
        ime.onStartInputView(info, false)
        // the host shows the keyboard's window; the menu's dialogs attach to it
        context.getSystemService(WindowManager::class.java).addView(ime.window.window!!.decorView, WindowManager.LayoutParams())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Unlike the screens test's walk, this keeps invisible views; callers filter on visibility
     * themselves.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun click(root: View, label: String) {
        // The first visible text view whose text starts with `label`, so a prefix is enough;
        // throws if none matches.
        views(root).first { it is TextView && it.visibility == View.VISIBLE && it.text.toString().startsWith(label) }.performClick()
        ShadowLooper.idleMainLooper()
    }
    /**
     * Always the most recently created dialog; the cast fails if that one is not an AlertDialog.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun menu(label: String) {
        input.findViewWithTag<View>(ToolbarKey.RAVON_TOOLS).performClick()
        click(dialog.window!!.decorView, label)
    }
    private fun pickItem(label: String) {
        val list = dialog.listView
        // The item is found by the prefix of its adapter text and clicked by position with no item
        // view.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it).toString().startsWith(label) }, 0)
        ShadowLooper.idleMainLooper()
    }
    private fun button(which: Int) { dialog.getButton(which).performClick(); ShadowLooper.idleMainLooper() }
    private fun type(keys: String) = keys.forEach { ime.onCodeInput(it.code, 0, 0) }
    // waits for the writing service stand-in while the main looper runs
    private fun until(done: () -> Boolean) {
        // Each round sleeps 50 ms and advances the looper 200 ms, up to 100 times; on timeout it
        // returns quietly and the next assertion fails.
        repeat(100) { if (done()) return; Thread.sleep(50); ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS) }
    }

    /** The host's part for a try by hand: -Dravon.text (selected), -Dravon.menu=<entry>, -Dravon.online; prints what opens. */
    @Test fun host() {
        // Without the property nothing runs, so normal runs pass here.
        val entry = System.getProperty("ravon.menu") ?: return
        WritingService.start()
        start(System.getProperty("ravon.text").orEmpty(), online = System.getProperty("ravon.online") != null)
        menu(entry)
        fun shown(root: View) = views(root).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text }
        // A dialog that has already closed prints as null.
        val open = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { shown(it.window!!.decorView) }
        println("dialog: $open draft: ${shown(ime.ravonDraftHost!!)} editor: [$text] strip: ${ime.suggestions}")
    }

    @Test fun conversionIsAppliedAndRestored() {
        start("salom dunyo")
        menu("Kirillga o‘girish")
        // Confirming the conversion replaces the selected Latin text with Cyrillic; the restore
        // entry then puts the text back as it was.
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("салом дунё", text)
        menu("Asl matnni qaytarish")
        assertEquals("salom dunyo", text)
    }

    @Test fun emojiSearchTakesTheWordBeforeTheCursorAndReplacesIt() {
        start("")
        // Typed into an empty field, the word before the cursor is what the emoji search takes.
        type("mushuk")
        menu("Emoji qidirish")
        assertTrue(ime.suggestions.toString(), ime.tapSuggestion("🐱"))
        // The picked emoji replaces the word instead of being added after it.
        assertEquals("🐱", text)
    }

    @Test fun quickSettingsSaveReloadsTheKeyboard() {
        start("")
        // Rows are counted as the distinct y positions of keys.
        val rows = { KeyboardSwitcher.getInstance().keyboard!!.sortedKeys.map { it.y }.distinct().size }
        val before = rows()
        menu("Tezkor klaviatura sozlamalari")
        // Turning this switch off and saving must clear the number row pref and reload, leaving
        // one row fewer.
        dialog.window!!.decorView.findViewWithTag<android.widget.Switch>("ravon_quick_numbers").performClick()
        click(dialog.window!!.decorView, "Saqlash")
        assertFalse(context.prefs().getBoolean("show_number_row", true))
        assertEquals(before - 1, rows())
    }

    @Test fun oneHandedModeNarrowsTheKeyboardAndComesBack() {
        start("")
        val width = { KeyboardSwitcher.getInstance().keyboard!!.mOccupiedWidth }
        val full = width()
        menu("Bir qo‘lda yozish")
        // One-handed mode narrows the occupied width, and returning restores exactly the full
        // width.
        assertTrue(width() < full)
        menu("To‘liq klaviaturaga qaytish")
        assertEquals(full, width())
    }

    @Test fun templateIsFilledThroughTheInlineDraftWhichTakesTheKeys() {
        // Saves a phrase with one placeholder; picking it opens the inline draft.
        RavonPhrases(context.prefs()).save("/salom", "Salom, {{ism}}!", true)
        start("")
        menu("Saqlangan iboralar")
        pickItem("/salom")
        val draft = ime.ravonDraftHost!!
        val switcher = KeyboardSwitcher.getInstance()
        // These touches go to the draft: shift makes only "A" uppercase, giving "Alix".
        listOf(CODE_SHIFT, 'A'.code, 'l'.code, 'i'.code, 'x'.code).forEach { switcher.touchKey(it) }
        // The delete also stays in the draft and removes "x", leaving "Ali".
        ime.onCodeInput(CODE_DELETE, 0, 0)
        // the page key, touched on the keyboard, switches pages; the draft keeps it from the editor
        switcher.touchKey(CODE_SYMBOL_ALPHA)
        assertEquals(KeyboardElement.SYMBOLS, switcher.keyboard!!.mId.element)
        assertEquals("", text)
        // The preview shows the phrase with the placeholder filled, and the positive button
        // inserts it, which closes the draft.
        click(draft, "Ko‘rish")
        assertEquals("Salom, Ali!", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Salom, Ali!", text)
        assertFalse(ime.writingTools.isEditingDraft())
    }

    // real text measuring, so the tap lands on a letter
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun translationPracticeTakesATapInTheDraftAsTheCursor() {
        // These options make `start` report this app's test field, as the practice entry expects.
        start("", options = "ravon.translation.practice")
        menu("Tarjima mashqi")
        val draft = ime.ravonDraftHost!!
        // Measured at exactly 1000 px wide with unbounded height and laid out, so the field has a
        // text layout to measure against.
        draft.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        draft.layout(0, 0, draft.measuredWidth, draft.measuredHeight)
        val field = views(draft).filterIsInstance<RavonDraftField>().first()
        // The x of character offset 7, the length of "ertaga ", plus the left padding; a tap there
        // sets the cursor, so "ke" is typed at that offset.
        val x = field.layout.getPrimaryHorizontal("ertaga ".length) + field.totalPaddingLeft
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { field.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, field.height / 2f, 0)) }
        type("ke")
        click(draft, "Tekshirish")
        assertEquals("Mashq bajarildi", views(dialog.window!!.decorView).filterIsInstance<TextView>().first().text.toString())
    }

    @Test fun onlineRewriteComesFromTheWritingServiceOrShowsTheFailure() {
        WritingService.start()
        // the rewrite comes back in the layout's script
        context.prefs().edit().putString("ravon_current_layout", "uzbek_cyrillic").commit()
        // The text has a run of spaces; the rewrite is expected back in the Cyrillic layout's
        // script.
        start("сен   эртага келасанми", online = true)
        menu("Matnni qayta yozish")
        pickItem("Rasmiyroq")
        // Waits until the positive button carries the apply label, the sign that the result has
        // arrived.
        until { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.text == "Qo‘llash" }
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Сиз ертага келасанми.", text)
        // A short code makes the next request fail; the failure dialog must show and the waiting
        // one must be gone.
        context.prefs().edit().putString("ravon_online_code", "short").commit()
        editor.setSelection(0, text.length)
        menu("Matnni qayta yozish")
        pickItem("Rasmiyroq")
        // Searches every shown dialog, since the failure may not be the latest one.
        fun showing(title: String) = ShadowDialog.getShownDialogs().any { it.isShowing && views(it.window!!.decorView).any { v -> v is TextView && v.text == title } }
        until { showing("Natija olinmadi") }
        assertTrue(showing("Natija olinmadi") && !showing("AI beta ishlayapti…"))
    }

    @Test fun liveTranslationDraftWaitsThenShowsTheTranslationOrTheFailure() {
        WritingService.start()
        // Uzbek comes back in the layout's script
        context.prefs().edit().putString("ravon_current_layout", "uzbek_cyrillic").commit()
        start("", online = true)
        menu("Tarjima yozish")
        click(dialog.window!!.decorView, "Inglizcha → O‘zbekcha")
        val draft = ime.ravonDraftHost!!
        // The empty draft shows one hint; once text is typed it shows the waiting hint until the
        // translation arrives.
        assertTrue(views(draft).any { it is TextView && it.hint == "Tarjima shu yerda chiqadi" })
        type("hello world")
        assertTrue(views(draft).any { it is TextView && it.hint == "Tarjima tayyorlanmoqda…" })
        until { views(draft).any { it is TextView && it.text == "салом дунё" } }
        // Inserting puts the translation into the editor.
        click(draft, "Kiritish")
        assertEquals("салом дунё", text)
        context.prefs().edit().putString("ravon_online_code", "short").commit()
        menu("Tarjima yozish")
        click(dialog.window!!.decorView, "O‘zbekcha → Inglizcha")
        type("salom")
        // With the short code the draft offers a retry and shows a hint that a code is needed.
        until { views(ime.ravonDraftHost!!).any { it is TextView && it.text == "Qayta urinish" } }
        assertTrue(views(ime.ravonDraftHost!!).any { it is TextView && it.hint == "Beta ulanish kodi kerak." })
    }

    @Test fun onlineClientErrors() {
        val prefs = context.prefs()
        // The transport lambda keeps the request body in `sentBody` and answers with the given
        // status and body.
        fun client(status: Int, body: String = """{"text":"ok"}""") = RavonOnlineClient { _, _, sent -> sentBody = sent; RavonOnlineClient.HttpResult(status, body) }
        prefs.edit().putBoolean("ravon_online_enabled", false).commit()
        // With online off, and then with the short code, `transform` throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { client(200).transform(prefs, "salom", "rewrite") }
        prefs.edit().putBoolean("ravon_online_enabled", true).putString("ravon_online_code", "short").commit()
        assertThrows(IllegalStateException::class.java) { client(200).transform(prefs, "salom", "rewrite") }
        prefs.edit().putString("ravon_online_code", "c".repeat(24)).commit()
        // Each error status must throw IOException whose message contains its expected fragment.
        for ((status, message) in listOf(401 to "kodi noto‘g‘ri", 429 to "limiti tugadi", 400 to "tekshiring", 500 to "javob bera olmadi"))
            assertTrue(assertThrows(IOException::class.java) { client(status).transform(prefs, "salom", "rewrite") }.message!!.contains(message))
        // A success with a body that is not JSON throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { client(200, "not json").transform(prefs, "salom", "rewrite") }
        assertEquals("ok", client(200).transform(prefs, "ўзбек", "translate"))
        // For "translate" the Cyrillic input is sent as Latin "oʻzbek" with English as the target.
        assertTrue(sentBody, sentBody.contains("\"text\":\"oʻzbek\"") && sentBody.contains("\"target\":\"en\""))
    }

    /**
     * A field, so the transport lambda can write it and the test read it afterwards.
     */
    private var sentBody = ""
}
