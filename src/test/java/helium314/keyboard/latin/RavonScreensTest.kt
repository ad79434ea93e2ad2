/*
 * Builds each app activity the way a host would, walks its visible view tree to find text, and
 * clicks the view whose text matches. Update checks run against UpdateServer. A system property
 * can name another manifest file; `waitFor` polls for results while idling the main looper, and
 * `@After` clears the property so the next test uses the default manifest. Other tests drive the
 * alphabet practice dialog, the learning screen's forget, export and import, and the calibration
 * screen, whose fitted offsets must then move real taps on the keyboard.
 */
package helium314.keyboard.latin

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.ravon.RavonPersonalLexicon
import helium314.keyboard.latin.ravon.RavonUpdateClient
import helium314.keyboard.latin.ravon.calibration.RavonCalibration
import helium314.keyboard.latin.utils.prefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.UpdateServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** Each screen started as the host starts it and driven through its own buttons. */
@RunWith(RobolectricTestRunner::class)
class RavonScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun <T : Activity> open(type: Class<T>) = Robolectric.buildActivity(type).setup().get()
    /**
     * Recursion stops at any view that is not VISIBLE, so the children of a hidden parent are
     * skipped even when they are visible themselves.
     */
    private fun Activity.views(root: View = window.decorView): List<View> =
        if (root.visibility != View.VISIBLE) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * `shown` accepts a partial match; `tap` needs the exact text and throws if no visible view
     * has it.
     */
    private fun Activity.shown(text: String) = views().any { it is TextView && it.text.contains(text) }
    private fun Activity.tap(text: String) = views().first { it is TextView && it.text.toString() == text }.performClick()
    private fun waitFor(done: () -> Boolean) {
        // Each round idles the main looper, checks, then sleeps 50 ms; 200 rounds give about 10 s
        // of sleeping before the timeout.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }
    /**
     * Copies the default manifest with `change` applied into a temp file deleted at JVM exit; its
     * path is handed to the server through the property.
     */
    private fun manifest(change: JSONObject.() -> Unit) = File.createTempFile("releases", ".json").apply {
        deleteOnExit(); writeText(JSONObject(File(UpdateServer.MANIFEST).readText()).apply(change).toString())
    }

    @After fun serveDefault() { System.clearProperty("stubs.update.manifest") }

    @Test fun welcomeChecksOnOpenShowsTheNoticeAndOpensUpdatesAndSettings() {
        UpdateServer.start()
        // Set before the screen opens, so the check runs as it opens.
        context.prefs().edit().putBoolean("ravon_check_updates_on_open", true).commit()
        val welcome = open(RavonWelcomeActivity::class.java)
        // The notice appears only after the background check completes, hence the wait.
        waitFor { welcome.shown("0.1.1-alpha14 chiqdi →") }
        welcome.tap("0.1.1-alpha14 chiqdi →")
        // `nextStartedActivity` removes the intent it returns, so the next read gets the settings
        // screen's intent.
        assertEquals(RavonUpdatesActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        welcome.findViewById<View>(R.id.ravon_settings).performClick()
        assertEquals("helium314.keyboard.settings.SettingsActivity", shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    @Test fun welcomeWithRavonChosenRunsTheAlphabetPractice() {
        // Makes this package's LatinIME the default input method, which the welcome screen shows
        // as active.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${context.packageName}/.LatinIME")
        val welcome = open(RavonWelcomeActivity::class.java)
        assertTrue(welcome.shown("Ravon faol ✓"))
        welcome.tap("Yozish mashqlari")
        // Item 2 of the practice list opens the alphabet drill, read next as the latest dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        val drill = ShadowAlertDialog.getLatestAlertDialog()
        val input = drill.findViewById<EditText>(R.id.ravon_alphabet_input)
        input.setText("Orik mazali")
        drill.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A wrong sentence leaves the dialog open with an error on the field.
        assertTrue(input.error.isNotEmpty())
        // Four sentences accepted in turn are expected to close the drill and open a dialog with
        // the completion title.
        listOf("örik mazali", "Ğalaba  yaqin.", "Şamol esdi", "Çoy tayyor.").forEach {
            input.setText(it); drill.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        assertFalse(drill.isShowing)
        assertEquals("Mashq bajarildi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun updatesScreenFindsANewReleaseAndThenNone() {
        UpdateServer.start()
        val screen = open(RavonUpdatesActivity::class.java)
        screen.tap("Yangilanishni tekshirish")
        waitFor { screen.shown("Yangi versiya: 0.1.1-alpha14") }
        assertTrue(screen.shown("APK’ni yuklash"))
        // A manifest with versionCode 13 gives the up-to-date message for alpha13.
        System.setProperty("stubs.update.manifest", manifest { put("versionCode", 13) }.path)
        screen.tap("Yangilanishni tekshirish")
        waitFor { screen.shown("Sizda eng so‘nggi versiya: 0.1.1-alpha13") }
        // A manifest path that cannot be read gives the failure message.
        System.setProperty("stubs.update.manifest", "missing.json")
        screen.tap("Yangilanishni tekshirish")
        waitFor { screen.shown("Tekshirib bo‘lmadi.") }
    }

    @Test fun parseRejectsBadManifestsAndCheckReadsItsTransport() {
        val good = File(UpdateServer.MANIFEST).readText()
        // Every one of these edits to an otherwise accepted manifest must make `parse` throw
        // IllegalArgumentException: another schema, another apkUrl, an upper-case hash, minSdk 20
        // or 101, no notes, or 21 notes.
        listOf<JSONObject.() -> Unit>(
            { put("schema", 2) },
            { put("apkUrl", "https://downloads.example/downloads/Ravon-0.1.apk") },
            { put("apkSha256", "ABC" + "0".repeat(61)) },
            { put("minSdk", 20) },
            { put("minSdk", 101) },
            { put("notes", JSONArray()) },
            { put("notes", JSONArray(List(21) { "n" })) },
        ).forEach { change ->
            assertThrows(IllegalArgumentException::class.java) { RavonUpdateClient.parse(JSONObject(good).apply(change).toString()) }
        }
        var asked = ""
        // The client is given a function from URL to body; this one records the URL and returns
        // the good manifest, whose code is 14.
        assertEquals(14, RavonUpdateClient { asked = it; good }.check().code)
        assertEquals("https://updates.example/releases.json", asked)
    }

    @Test fun learningScreenForgetsAWordAndImportsItsExport() {
        val lexicon = RavonPersonalLexicon.getInstance(context).apply { awaitIdle() }
        // `get()` blocks until each record is written, so the screen opens with both words.
        lexicon.record("kitob", null, true, false).get()
        lexicon.record("daftar", null, true, false).get()
        val screen = open(RavonLearningActivity::class.java)
        // Rows are labelled with the word and a forget action; tapping one removes both the word's
        // stats and its row.
        screen.tap("kitob — unutish")
        assertNull(lexicon.stats("kitob"))
        assertFalse(screen.shown("kitob — unutish"))

        val file = Uri.parse("content://files/ravon.json")
        val saved = ByteArrayOutputStream()
        // The export's writes go into `saved`.
        shadowOf(context.contentResolver).registerOutputStream(file, saved)
        screen.tap("Eksport")
        // Hands the picker's request back with the file URI, as if the user had chosen it.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        screen.tap("Hammasini tozalash")
        assertNull(lexicon.stats("daftar"))
        // The exported bytes are served back for the import after everything was cleared.
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream(saved.toByteArray()))
        screen.tap("Import")
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        assertTrue(screen.shown("Tayyor."))
        assertTrue(screen.shown("daftar — unutish"))
        // The imported word comes back with its one use.
        assertEquals(1, lexicon.stats("daftar")!!.uses)
    }

    @Test fun calibrationTrainsPreviewsAndAppliesTheFitToTaps() {
        context.prefs().edit().putString("ravon_current_layout", "uzbek").commit()
        val screen = open(RavonCalibrationActivity::class.java)
        // landscape: a cutout on the left and the navigation bar on the right keep the columns clear of both
        val scroll = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // Insets of 32 px from a left cutout and 48 px from a right navigation bar must become the
        // content's left and right padding.
        ViewCompat.dispatchApplyWindowInsets(scroll, WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(32, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 48, 0)).build())
        assertEquals(listOf(32, 48), listOf(scroll.paddingLeft, scroll.paddingRight))
        // the host: the keyboard service shows its keyboard for the screen's practice field
        val ime = Robolectric.buildService(LatinIME::class.java).create().get()
        ime.onCreateInputView()
        val info = EditorInfo().apply { packageName = screen.packageName }
        val connection = screen.findViewById<EditText>(R.id.ravon_calibration_editor).onCreateInputConnection(info)
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        ime.onStartInputView(info, false)
        val view = KeyboardSwitcher.getInstance().mainKeyboardView!!
        val kb = view.keyboard!!
        // Laid out at the keyboard's size so touch points map onto keys.
        view.layout(0, 0, kb.mOccupiedWidth, kb.mOccupiedHeight)
        fun tap(label: String, shift: Float) {
            val key = kb.sortedKeys.first { it.label == label }
            // `shift` is in key widths: a 90 px key with shift 0.2 is tapped 18 px right of its
            // centre.
            val x = key.x + key.width / 2f + shift * key.width
            val y = (key.y + key.height / 2).toFloat()
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
            // Idling lets the screen react to each typed key before the next check.
            shadowOf(Looper.getMainLooper()).idle()
        }
        val target = screen.findViewById<TextView>(R.id.ravon_calibration_target)
        screen.tap("Mashqni boshlash")
        // every target tapped a fifth of a key to the right
        repeat(40) { if (!screen.shown("Sinab ko‘ring")) tap(target.text.toString(), 0.2f) }
        // No enabled apply button is expected straight after training, before the three try-out
        // taps.
        assertFalse(screen.views().any { it.tag == "ravon_calibration_apply" && it.isEnabled })
        repeat(3) { tap("a", 0.2f) }
        screen.tap("Qo‘llash")
        val geometry = RavonCalibration.geometry(kb)!!
        // The first fitted offset must be within 0.04 of the 0.2 used in training.
        assertEquals(0.2f, RavonCalibration.store().get(geometry.id)!!.offsets.first().dx, 0.04f) // whole pixels on small keys
        // Applying also switches calibration on.
        assertTrue(RavonCalibration.store().enabled)
        assertTrue(screen.shown("Profil saqlangan"))
        // a tap 0.6 key right of the centre of "s" (on "d") now types "s" (the field is not restarted here, so the ime's composing word stays ahead of it)
        tap("s", 0.6f)
        // Only the last character is checked, because the ime's composing word stays in the field
        // ahead of it.
        assertEquals('s', screen.findViewById<EditText>(R.id.ravon_calibration_editor).text.last())
    }
}
