/*
 * Drives the Compose settings activity through Robolectric without a Compose test rule. Helpers
 * find the ViewRootForTest inside a decor view and walk its unmerged semantics tree. They click by
 * invoking OnClick actions or by sending raw MotionEvents. After each action, idle advances the
 * main looper so recomposition and posted work finish before the next lookup. Tests open
 * SettingsActivity with the ravon_settings_page extra, or null for the main page. They then check
 * on-screen texts, preferences, started activities and the latest dialog Robolectric recorded.
 */
package helium314.keyboard.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.keyboard.RavonTheme
import helium314.keyboard.latin.ravon.RavonLatinTyping
import helium314.keyboard.latin.utils.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Five steps of 100 ms, 500 ms of looper time in all.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * Depth-first search that returns the first Compose root found, or null when the tree has
     * none.
     */
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(view: View): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // Uses the unmerged tree so each text node is reachable by itself; root(view)!! throws
        // when the view holds no Compose content.
        return all(root(view)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * A node may carry several text entries; all of them are flattened into one list.
     */
    private fun texts(view: View) = nodes(view).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /**
     * Exact text match; first throws when no node holds that text.
     */
    private fun node(view: View, text: String) = nodes(view).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }

    // a finger goes down at the first point, moves through the others and lifts at the last
    private fun touch(view: View, points: List<Offset>) {
        points.forEachIndexed { i, p ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Event times are 20 ms apart, all sharing a down time of 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, p.x, p.y, 0))
        }
        idle()
        // Lays out again so boundsInWindow read after a scroll are current.
        root(view)!!.measureAndLayoutForTest()
    }

    // clicks the closest clickable node holding the text
    private fun click(view: View, text: String) {
        var n: SemanticsNode? = node(view, text)
        // Text nodes are often not clickable themselves, so the walk climbs to the nearest
        // ancestor with OnClick. The n!! below throws if none has one.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun open(page: String? = "ravon_helpers"): ActivityScenario<SettingsActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), SettingsActivity::class.java)
            .putExtra("ravon_settings_page", page)
        return ActivityScenario.launch<SettingsActivity>(intent).also { idle() }
    }

    private fun decor(s: ActivityScenario<SettingsActivity>): View {
        var v: View? = null
        // onActivity runs on the activity; the decor view is captured from it for later lookups.
        s.onActivity { v = (it as Activity).window.decorView }
        return v!!
    }

    @Test
    fun helpersPageOpensFromExtraAndBackReturns() {
        val s = open()
        val d = decor(s)
        assertTrue(texts(d).contains("Shaxsiy tavsiyalar"))
        // The page extra is gone from the intent once the page has opened.
        s.onActivity { assertFalse(it.intent.hasExtra("ravon_settings_page")) }
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        idle()
        // Back leaves the helpers page for the main settings list.
        assertTrue(texts(d).contains("Sozlamalar"))
        assertFalse(texts(d).contains("Shaxsiy tavsiyalar"))
    }

    @Test
    fun latinExceptionAddedAndInvalidRefused() {
        val s = open(null)
        click(decor(s), "Matnni tuzatish")
        click(decor(s), "O‘girilmaydigan so‘zlar")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        fun type(text: String) {
            // The first node with a SetText action is taken as the input field.
            nodes(dialog).first { it.config.getOrNull(SemanticsActions.SetText) != null }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            idle()
            click(dialog, "Qo‘shish")
        }
        type("123")
        // Digits are refused and the dialog shows its error text.
        assertTrue(texts(dialog).contains("Faqat harflardan iborat, kamida ikki harfli so‘z kiriting"))
        type("server")
        // A valid word adds exactly one exception and is then listed in the dialog.
        assertEquals(1, RavonLatinTyping.exceptions(context).size)
        assertTrue(texts(dialog).any { it.contains("server") })
    }

    // a short landscape screen: the theme list lies below the preview until the dialog is scrolled
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun themeDialogAppliesDraftOnlyOnSave() {
        val s = open()
        click(decor(s), "Klaviatura mavzusi")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val last = RavonTheme.entries.last()
        // Seven points at x 290 from y 250 up to 100 drag upward by 150 px, scrolling the dialog
        // so the last theme row comes into reach.
        touch(dialog, (0..6).map { Offset(290f, 250f - it * 25f) })
        val row = node(dialog, context.getString(last.label)).boundsInWindow
        // Two points at the row centre make a tap on that row.
        touch(dialog, listOf(row.center, row.center))
        val prefs = context.prefs()
        // Tapping a theme only changes the draft; the stored theme stays ORIGINAL until Saqlash is
        // clicked.
        assertEquals(RavonTheme.ORIGINAL, RavonTheme.selected(prefs))
        click(dialog, "Saqlash")
        assertEquals(last, RavonTheme.selected(prefs))
    }

    @Test
    fun helpersRowsStartTheirScreens() {
        val s = open()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        for ((row, screen) in listOf("Shaxsiy tavsiyalar" to "RavonLearningActivity", "Bosishni moslash" to "RavonCalibrationActivity", "Yangilanishlar" to "RavonUpdatesActivity")) {
            click(decor(s), row)
            // nextStartedActivity consumes the recorded start, so each loop pass sees the intent
            // from its own click.
            val next = app.nextStartedActivity
            assertEquals("helium314.keyboard.latin.$screen", next.component!!.className)
            // The named class must exist and be an Activity.
            assertTrue(Class.forName(next.component!!.className).let { android.app.Activity::class.java.isAssignableFrom(it) })
        }
    }

    @Test
    fun gestureDataScreenShowsDictionaryAndTogglesBackgroundApps() {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.notes"; name = "Main"; applicationInfo = ApplicationInfo() }
            nonLocalizedLabel = "Notes"
        }
        // Registers one launcher entry so the background-collection dialog has an app to list by
        // its label.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        val s = open(null)
        click(decor(s), "Imo-ishora ma’lumotlari")
        // The gesture-data screen lists one entry ending in the built-in dictionary suffix.
        assertTrue(texts(decor(s)).any { it.endsWith(" (ichki lug‘at)") })
        click(decor(s), "Fonda yig‘ish")
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Notes")
        // Clicking the app in the dialog stores its package name in gesture_data_packages.
        assertEquals(setOf("com.example.notes"), context.prefs().getStringSet("gesture_data_packages", null))
    }
}
