/*
 * Drives a calibration session over a grid of three rows of ten keys. The train helper starts the
 * session and taps each requested target while the stage is TRAINING. Each tap is shifted sideways
 * by a fraction of the key width. The tests then check the preview, the three test taps that apply
 * the offset to the store, and the rejection of far or scattered taps. The session is bound with
 * editorActive true, and start fails once that is false.
 */
package helium314.keyboard.latin.ravon.calibration

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalibrationSessionTest {
    // three rows of ten 100x150 keys; the sequence asks for 4 keys a row, there and back (24 taps)
    private val grid = CalibrationGeometry("g1", "uzbek", 1, (0 until 3).flatMap { row ->
        (0 until 10).map { i ->
            CalibrationKey(0x430 + row * 10 + i, row, i * 100 + 50f, row * 150 + 75f, 100f, 150f, i * 100, row * 150, i * 100 + 100, row * 150 + 150, "")
        }
    })
    private val store = CalibrationStore(ApplicationProvider.getApplicationContext())
    private val session = CalibrationSession(store) {}.apply { editorActive = true; bind(grid) }

    // taps every requested key, shifted by dx key widths (the sign alternating when scattered)
    private fun train(dx: Float, scattered: Boolean = false) {
        assertTrue(session.start())
        var i = 0
        while (session.stage == CalibrationSession.Stage.TRAINING) {
            val t = session.target!!
            // When scattered, every second tap flips the sign, so taps alternate between +dx and
            // -dx key widths.
            val shift = if (scattered && i++ % 2 == 1) -dx else dx
            // With dx 0.1, a target centred at x 50 with width 100 is tapped at x 60.
            assertTrue(session.capture(t.code, (t.x + shift * t.width).toInt(), t.y.toInt(), false))
        }
    }

    @Test fun trainedOffsetIsPreviewedAndAppliedAfterThreeTestedTaps() {
        train(0.1f)
        assertEquals(CalibrationSession.Stage.PREVIEW, session.stage)
        // The previewed offset matches the trained shift of 0.1 key widths; another geometry id
        // has no preview.
        assertEquals(0.1f, session.preview("g1")!!.offsets.first().dx, 0.01f)
        assertNull(session.preview("other"))
        // Two plain taps return false. apply still fails after the third tap, passed with true,
        // and succeeds only after one more plain tap.
        repeat(2) { assertFalse(session.capture('a'.code, 10, 10, false)) }
        session.capture('a'.code, 10, 10, true)
        assertFalse(session.apply())
        session.capture('a'.code, 10, 10, false)
        assertTrue(session.apply())
        assertEquals(0.1f, store.get("g1")!!.offsets.first().dx, 0.01f)
        assertTrue(store.enabled)
        assertEquals(CalibrationSession.Stage.IDLE, session.stage)
    }

    @Test fun farTapIsRejectedAndScatteredTapsFitNothing() {
        train(0f)
        // Binding a geometry with a different id returns the session to IDLE.
        session.bind(grid.copy(id = "g2"))
        assertEquals(CalibrationSession.Stage.IDLE, session.stage)
        assertTrue(session.start())
        val t = session.target!!
        // A tap a whole key width right of the centre is accepted by capture, but progress stays 0
        // and the message reports it.
        assertTrue(session.capture(t.code, (t.x + t.width).toInt(), t.y.toInt(), false))
        assertEquals(0, session.progress)
        assertTrue(session.message.contains("hisobga olinmadi"))
        // Taps alternating ±0.5 key widths fit no offset: the stage ends IDLE, and neither a
        // preview nor a stored entry exists for g2.
        train(0.5f, scattered = true)
        assertEquals(CalibrationSession.Stage.IDLE, session.stage)
        assertNull(session.preview("g2"))
        assertNull(store.get("g2"))
        session.editorActive = false
        assertFalse(session.start())
    }
}
