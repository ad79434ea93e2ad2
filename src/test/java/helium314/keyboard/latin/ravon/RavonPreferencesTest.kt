/*
 * Checks three stores kept in the default shared preferences: hidden suggestions, the pinned menu,
 * and the translation direction with its allowed pairs and fallback.
 */
package helium314.keyboard.latin.ravon

import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.utils.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RavonPreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = context.prefs()

    @Test fun hiddenSuggestionsMatchAnySpellingAndRefuseNonWords() {
        // Hiding the apostrophe spelling also covers the modifier-letter spelling and the all-caps
        // Cyrillic form. Restoring the capitalised Cyrillic form then empties the list, so
        // matching spans script and case.
        assertTrue(RavonHiddenSuggestions.hide(context, "O'zbek"))
        assertTrue(RavonHiddenSuggestions.contains(context, "oʻzbek"))
        assertTrue(RavonHiddenSuggestions.contains(context, "ЎЗБЕК"))
        // A value made only of digits is refused and hide returns false.
        assertFalse(RavonHiddenSuggestions.hide(context, "12"))
        RavonHiddenSuggestions.restore(context, "Ўзбек")
        assertTrue(RavonHiddenSuggestions.all(context).isEmpty())
    }

    @Test fun pinnedMenuKeepsOrderWithoutDuplicatesOrUnknownNames() {
        // The repeated TIDY is dropped and the first-seen order is kept.
        RavonPinnedMenu.save(prefs, listOf(RavonMenuAction.TIDY, RavonMenuAction.PHRASES, RavonMenuAction.TIDY))
        assertEquals(listOf(RavonMenuAction.TIDY, RavonMenuAction.PHRASES), RavonPinnedMenu.read(prefs))
        // The raw stored string holds an unknown name, an empty entry and a duplicate; reading
        // keeps only the first CYRILLIC.
        prefs.edit().putString("ravon_pinned_menu", "GONE,CYRILLIC,,CYRILLIC").apply()
        assertEquals(listOf(RavonMenuAction.CYRILLIC), RavonPinnedMenu.read(prefs))
    }

    @Test fun translationDirectionAcceptsOnlyListedPairs() {
        // With nothing stored, hasChoice is false and selected gives uz:en.
        assertFalse(RavonTranslationPreferences.hasChoice(prefs))
        assertEquals("uz:en", RavonTranslationPreferences.selected(prefs))
        RavonTranslationPreferences.remember(prefs, "ru", "uz")
        assertEquals("ru:uz", RavonTranslationPreferences.selected(prefs))
        // A pair that is not allowed throws and leaves the earlier ru:uz choice in place.
        assertThrows(IllegalArgumentException::class.java) { RavonTranslationPreferences.remember(prefs, "en", "ru") }
        assertEquals("ru:uz", RavonTranslationPreferences.selected(prefs))
        // A disallowed pair written directly still counts for hasChoice, but selected ignores it
        // and falls back to uz:en.
        prefs.edit().putString("ravon_translation_direction", "en:ru").apply()
        assertTrue(RavonTranslationPreferences.hasChoice(prefs))
        assertEquals("uz:en", RavonTranslationPreferences.selected(prefs))
    }
}
