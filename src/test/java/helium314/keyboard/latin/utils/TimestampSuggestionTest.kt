/*
 * Checks that the timestamp uses the stored pattern and falls back when that pattern is invalid,
 * and checks the JSON form of Suggestion.
 */
package helium314.keyboard.latin.utils

import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimestampSuggestionTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun timestampUsesStoredPatternAndFallsBackFromInvalidOne() {
        assertTrue(checkTimestampFormat("dd.MM.yyyy"))
        // "qq" fails the pattern check.
        assertFalse(checkTimestampFormat("qq"))
        context.prefs().edit().putString("timestamp_format", "yyyy").apply()
        // A valid stored pattern "yyyy" yields just a four-digit year.
        assertTrue(getTimestamp(context).matches(Regex("\\d{4}")))
        context.prefs().edit().putString("timestamp_format", "qq").apply()
        // The invalid stored pattern makes getTimestamp fall back to a year-month-day
        // hours:minutes:seconds shape.
        assertTrue(getTimestamp(context).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test fun suggestionRoundTripsThroughJson() {
        val json = Json.encodeToString(Suggestion("salom", 7))
        // The JSON uses the property names word and score in declaration order, with no extra
        // fields.
        assertEquals("""{"word":"salom","score":7}""", json)
        assertEquals(Suggestion("salom", 7), Json.decodeFromString<Suggestion>(json))
    }
}
