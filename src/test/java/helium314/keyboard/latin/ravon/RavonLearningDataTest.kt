/*
 * Exercises the personal lexicon and the transfer file against the Robolectric application
 * context. Every lexicon made by the helper is remembered and closed after each test. Each record
 * or rollback future is awaited with get() before anything is read back, so assertions see
 * finished writes. The transfer test exports from one lexicon and the default preferences, then
 * reads and restores into a second lexicon and a separate preferences file named "other".
 */
package helium314.keyboard.latin.ravon

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.utils.prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The personal lexicon in SQLite and the transfer file that carries it. */
@RunWith(RobolectricTestRunner::class)
class RavonLearningDataTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Lexicons still open when the test ends; close() after each test closes every entry.
     */
    private val opened = mutableListOf<RavonPersonalLexicon>()

    /**
     * Calls awaitIdle before handing the lexicon out, and registers it for closing.
     */
    private fun lexicon(name: String, maxWords: Int = 5_000) = RavonPersonalLexicon(context, name, maxWords).also { opened += it; it.awaitIdle() }

    @After fun close() = opened.forEach { it.close() }

    @Test fun recordOffersEstablishedWordsAndRollbackUndoes() {
        val lexicon = lexicon("record.db")
        lexicon.record("kitob", null, false, false).get()
        // A single plain record is not yet enough to offer "kitob" for the prefix "kit".
        assertTrue(lexicon.matches("kit", null).isEmpty())
        lexicon.record("Kitob", "yangi", false, true).get()
        // After a second record, made with a capital K, a preceding word and the last argument
        // true, the word is offered in lower case. Its boost after "yangi" is higher than with no
        // preceding word.
        assertEquals(listOf("kitob"), lexicon.matches("kit", null).map { it.word })
        assertTrue(lexicon.boost("kitob", "yangi") > lexicon.boost("kitob", null))
        // Rolling back the "yangi" record leaves one use and makes both boosts equal. Rolling back
        // the remaining record with no preceding word removes the word entirely.
        lexicon.rollback("kitob", "yangi").get()
        assertEquals(1, lexicon.stats("kitob")!!.uses)
        assertEquals(lexicon.boost("kitob", null), lexicon.boost("kitob", "yangi"))
        lexicon.rollback("kitob", null).get()
        assertNull(lexicon.stats("kitob"))
    }

    @Test fun storedWordsSurviveReopeningAndTrimDropsTheWeakest() {
        val first = lexicon("trim.db", maxWords = 2)
        // With maxWords 2, three words are stored: daftar once with the third argument true, qalam
        // twice and ruchka once.
        first.record("daftar", null, true, false).get()
        first.record("qalam", null, false, false).get()
        first.record("qalam", null, false, false).get()
        first.record("ruchka", null, false, false).get()
        // Removed from the list so that close() in the teardown does not close it a second time.
        first.close(); opened.remove(first)
        // After reopening, only daftar and qalam remain, so ruchka, the word with one plain
        // record, is the one dropped.
        assertEquals(listOf("daftar", "qalam"), lexicon("trim.db", maxWords = 2).all().map { it.word })
    }

    @Test fun recordingStopsWhenPersonalizationIsOff() {
        val lexicon = lexicon("off.db")
        // The flag is written after the lexicon was opened, yet recording still stops, so it is
        // read after construction.
        context.prefs().edit().putBoolean("use_personalized_dicts", false).commit()
        lexicon.record("maktab", null, true, false).get()
        assertNull(lexicon.stats("maktab"))
    }

    @Test fun exportReadsBackAndRestoresIntoAnotherProfile() {
        val source = lexicon("export.db")
        source.record("salom", null, true, false).get()
        RavonPhrases(context.prefs()).save("/xat", "Hurmatli {{ism}}", true)
        RavonLatinTyping.addException(context, "Facebook")
        context.prefs().edit().putBoolean("show_number_row", true).putFloat("font_scale", 2f).commit()
        val groups = RavonTransfer.Groups(settings = true, phrases = true, dictionary = true, latinExceptions = true)
        // Exports all four groups from the default preferences and the source lexicon.
        val bytes = RavonTransfer(context.prefs(), source).export(groups)

        val otherPrefs = context.getSharedPreferences("other", Context.MODE_PRIVATE)
        val target = lexicon("import.db")
        val transfer = RavonTransfer(otherPrefs, target)
        val content = transfer.read(bytes.inputStream())
        assertEquals(3, content.version)
        // Of the two settings written, only show_number_row appears in the settings read back;
        // font_scale is not among them.
        assertEquals(setOf("show_number_row"), content.settings!!.keys.filter { it == "show_number_row" || it == "font_scale" }.toSet())
        transfer.restore(content, groups)
        // The source record made with the third argument true arrives as one selection in the
        // target lexicon.
        assertEquals(1, target.stats("salom")!!.selections)
        assertEquals("/xat", RavonPhrases(otherPrefs).all().single().trigger)
        // The restored exception is stored under its exceptionKey form, not as typed.
        assertEquals(setOf(RavonLatinTyping.exceptionKey("Facebook")), RavonLatinTyping.exceptions(otherPrefs))
        assertTrue(otherPrefs.getBoolean("show_number_row", false))
    }

    @Test fun transferRejectsBadFiles() {
        val transfer = RavonTransfer(context.prefs(), lexicon("reject.db"))
        // Exporting with every group switched off throws.
        assertThrows(IllegalArgumentException::class.java) { transfer.export(RavonTransfer.Groups(false, false, false, false)) }
        // Each sample must fail to read. They are, in order: a different format name, a file with
        // no groups, a template phrase, version 2 with Latin exceptions, and settings holding
        // font_scale.
        listOf(
            """{"format":"other","version":1,"phrases":[]}""",
            """{"format":"ravon-transfer","version":1}""",
            """{"format":"ravon-transfer","version":1,"phrases":[{"trigger":"/a","text":"{{ism}}","template":true}]}""",
            """{"format":"ravon-transfer","version":2,"latinExceptions":["facebook"]}""",
            """{"format":"ravon-transfer","version":1,"settings":{"font_scale":2.0}}""",
        ).forEach { json -> assertThrows(json, IllegalArgumentException::class.java) { transfer.read(json.byteInputStream()) } }
    }
}
