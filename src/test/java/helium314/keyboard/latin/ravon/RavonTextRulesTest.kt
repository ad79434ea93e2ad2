/*
 * Checks text rules that need no screen: transliteration between the Cyrillic, LEGACY_LATIN and
 * NEW_LATIN scripts, the calculator answer for an expression ending in "=", and slash-triggered
 * phrases with template fields. Only the phrase test reaches the preferences, through the
 * Robolectric application context.
 */
package helium314.keyboard.latin.ravon

import helium314.keyboard.latin.ravon.UzbekTransliterator.Script
import helium314.keyboard.latin.utils.prefs
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneOffset
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class RavonTextRulesTest {
    @Test fun transliterationKeepsCaseBothWays() {
        assertEquals("Шаҳар", UzbekTransliterator.convert("Shahar", Script.CYRILLIC))
        assertEquals("ШАҲАР", UzbekTransliterator.convert("SHAHAR", Script.CYRILLIC))
        // Conversion keeps case in both directions between Cyrillic and LEGACY_LATIN.
        assertEquals("Shahar", UzbekTransliterator.convert("Шаҳар", Script.LEGACY_LATIN))
        // A single capital Ш gives "Sh", while the all-caps word above gives all caps.
        assertEquals("Sh", UzbekTransliterator.convert("Ш", Script.LEGACY_LATIN))
        assertEquals("öqiş", UzbekTransliterator.convert("ўқиш", Script.NEW_LATIN))
        assertEquals("ўқиш", UzbekTransliterator.convert("öqiş", Script.CYRILLIC))
        // Going from NEW_LATIN to LEGACY_LATIN, ö and ş each become two characters.
        assertEquals("oʻqish", UzbekTransliterator.convert("öqiş", Script.LEGACY_LATIN))
    }

    @Test fun transliterationExceptionsAndLinks() {
        // The word-initial Ц becomes "S", and "sirk" maps back to "цирк", so this word converts
        // both ways through a word-level rule.
        assertEquals("Sirk", UzbekTransliterator.convert("Цирк", Script.LEGACY_LATIN))
        assertEquals("цирк", UzbekTransliterator.convert("sirk", Script.CYRILLIC))
        // The web address and the e-mail address are left as typed, while the word before them is
        // converted.
        assertEquals("салом www.shahar.uz ali@shahar.uz", UzbekTransliterator.convert("salom www.shahar.uz ali@shahar.uz", Script.CYRILLIC))
    }

    @Test fun calculatorPrecedenceAndResults() {
        // × is multiplication and binds tighter than +, giving 2+12=14 rather than 20.
        assertEquals("14", RavonCalculator.resultForText("2+3×4="))
        // Leading text followed by a space is ignored, and brackets are honoured: (5)*4 gives 20.
        assertEquals("20", RavonCalculator.resultForText("jami (2+3)*4="))
        assertEquals("7.5", RavonCalculator.resultForText("10-2.5="))
        // Results keep full double precision, with no rounding.
        assertEquals("0.3333333333333333", RavonCalculator.resultForText("1/3="))
    }

    @Test fun calculatorGivesNothingWithoutAComputation() {
        // Each input gives null: no "=", a bare number, letters glued to the expression, division
        // by zero, a dangling operator, and an unclosed bracket.
        listOf("2+3", "42=", "abc2+3=", "5/0=", "2+=", "(2+3=").forEach { assertNull(it, RavonCalculator.resultForText(it)) }
    }

    @Test fun phrasesMatchAfterWhitespaceAndTemplatesFill() {
        val phrases = RavonPhrases(ApplicationProvider.getApplicationContext<android.content.Context>().prefs())
        phrases.save("/manzil", "Toshkent, Chilonzor 5", false)
        phrases.save("/xat", "Hurmatli {{ism}}, {{bugun}} uchrashamiz", true)
        assertEquals("Toshkent, Chilonzor 5", phrases.matchBeforeCursor("yoz /manzil")?.text)
        // The trigger must start the text or follow whitespace; "x/manzil" does not match.
        assertNull(phrases.matchBeforeCursor("x/manzil"))
        val template = phrases.matchBeforeCursor("/xat")!!
        // Only ism is listed as a field, so {{bugun}} is filled from the time passed to fill, not
        // by the user.
        assertEquals(listOf("ism"), template.getFields())
        val now = ZonedDateTime.of(2026, 3, 5, 9, 0, 0, 0, ZoneOffset.UTC)
        // The field value is trimmed before insertion.
        assertEquals("Hurmatli Ali, 5-mart uchrashamiz", template.fill(mapOf("ism" to " Ali "), now))
        // A blank field value makes fill return null.
        assertNull(template.fill(mapOf("ism" to " "), now))
        // A template with no fields is refused, and so is a trigger without a leading slash.
        assertThrows(IllegalArgumentException::class.java) { phrases.save("/bosh", "Maydonsiz shablon", true) }
        assertThrows(IllegalArgumentException::class.java) { phrases.save("manzil", "matn", false) }
        phrases.remove("/manzil")
        assertEquals(listOf("/xat"), phrases.all().map { it.trigger })
    }
}
