/*
 * Builds each named layout's alphabet keyboard at a fixed 1000×400 geometry and checks it through
 * a real MainKeyboardView. `build` picks the subtype by main layout name. `view` lays the view out
 * at the keyboard's occupied size and records every code its listener receives. `tap` sends a down
 * and an up at one point. The tests check key width shares and the key a centred tap types, that a
 * stored and enabled calibration profile moves the same tap onto another key, and that selecting a
 * theme changes the colour a key is drawn with.
 */
package helium314.keyboard.keyboard

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.ravon.calibration.CalibrationOffset
import helium314.keyboard.latin.ravon.calibration.CalibrationProfile
import helium314.keyboard.latin.ravon.calibration.RavonCalibration
import helium314.keyboard.latin.utils.prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardLayoutTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun build(layout: String): Keyboard {
        // The manager is initialised before `getInstance`, because the subtype list is read from
        // it; `first` throws NoSuchElementException when no subtype has that layout name.
        RichInputMethodManager.init(context)
        val subtype = RichInputMethodManager.getInstance().allSubtypes.first { it.mainLayoutName == layout }
        // A width of 1000 px turns a key's width share into pixels by multiplying by 1000, which
        // the width checks below rely on.
        return KeyboardLayoutSet.Builder(context, null).setKeyboardGeometry(1000, 400).setSubtype(subtype)
            .setNumberRowEnabled(false).build().getKeyboard(KeyboardElement.ALPHABET)
    }

    private fun view(kb: Keyboard, typed: MutableList<Int>) = MainKeyboardView(context, null).apply {
        setKeyboard(kb)
        // Without a layout the view keeps zero size, and touch coordinates would not map onto
        // keys.
        layout(0, 0, kb.mOccupiedWidth, kb.mOccupiedHeight)
        setKeyboardActionListener(object : KeyboardActionListener {
            override fun onCodeInput(code: Int, x: Int, y: Int) { typed += code }
            override fun onLongPressKey(key: Key) {}
        })
    }

    /**
     * Down and up share the point and the event time, so the view sees a tap with no movement and
     * no hold.
     */
    private fun tap(view: MainKeyboardView, x: Int, y: Int) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
    }

    /**
     * Matches the label exactly, so case and diacritics count; throws if no key has that label.
     */
    private fun key(kb: Keyboard, label: String) = kb.sortedKeys.first { it.label == label }

    @Test
    fun eachLayoutGivesItsLetterWidthsAndTypesTheTappedKey() {
        // layout, a top-row letter and its width share, a bottom-row letter and its width share
        listOf(
            listOf("uzbek", "q", 0.0866667f, "z", 0.0866667f),
            listOf("uzbek_new", "ö", 1 / 11f, "ş", 0.07f),
            listOf("uzbek_new_wide", "q", 0.1f, "m", 0.1f),
            listOf("uzbek_cyrillic", "ҳ", 1 / 12f, "я", 1 / 12f),
        ).forEach { (layout, top, topWidth, bottom, bottomWidth) ->
            val kb = build(layout as String)
            // The tolerance is 1 px, so a share of 1/11 (90.9 px) accepts a key 90 or 91 px wide.
            assertEquals(layout, 1000 * topWidth as Float, key(kb, top as String).width.toFloat(), 1f)
            assertEquals(layout, 1000 * bottomWidth as Float, key(kb, bottom as String).width.toFloat(), 1f)
            // The bottom-row key is tapped at its centre, and exactly its first code point must
            // reach the listener, once.
            val target = key(kb, bottom)
            val typed = mutableListOf<Int>()
            tap(view(kb, typed), target.x + target.width / 2, target.y + target.height / 2)
            assertEquals(layout, listOf(bottom.codePointAt(0)), typed)
        }
    }

    @Test
    fun storedCalibrationMovesATapToTheNeighbouringKey() {
        val kb = build("uzbek")
        val s = key(kb, "s")
        // A tenth of the key's width in from the left edge of "s": still on "s" uncalibrated, but
        // close to its neighbour.
        val x = s.x + s.width / 10
        val y = s.y + s.height / 2
        val typed = mutableListOf<Int>()
        // This first tap comes before any profile exists, so it is expected to type "s".
        tap(view(kb, typed), x, y)
        // Initialisation comes before `geometry` and `store`, which this test then uses.
        RavonCalibration.initialize(context)
        val geometry = RavonCalibration.geometry(kb)!!
        // The profile is saved under the id of this keyboard's geometry and switched on, and only
        // then does a second, freshly built view get the same tap.
        RavonCalibration.store().save(CalibrationProfile(geometry.id, listOf(CalibrationOffset(1, 0.2f, 0f)), 20, 1))
        RavonCalibration.store().enabled = true
        tap(view(kb, typed), x, y)
        // `typed` is shared by both views, so it holds the uncalibrated tap and then the
        // calibrated one.
        assertEquals(listOf('s'.code, 'a'.code), typed)
    }

    @Test
    fun themeChangeChangesTheKeyColourDrawn() {
        val kb = build("uzbek")
        val q = key(kb, "q")
        fun drawnColour(): Int {
            val colours = mutableListOf<Int>()
            // A Canvas whose round-rect calls record each paint's colour; other drawing keeps
            // Canvas's default behaviour.
            val canvas = object : Canvas() {
                override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { colours += paint.color }
            }
            // Each call builds a new view, so the second call draws with whatever theme the prefs
            // hold at that time.
            view(kb, mutableListOf()).draw(canvas)
            // keys are drawn in order, q first
            return colours[kb.sortedKeys.indexOf(q)]
        }
        // With no theme chosen the ORIGINAL day key colour is expected; after OSMON is written to
        // prefs, OSMON's day key colour is expected.
        assertEquals(RavonTheme.ORIGINAL.day.key, drawnColour())
        RavonTheme.OSMON.select(context.prefs())
        assertEquals(RavonTheme.OSMON.day.key, drawnColour())
    }
}
