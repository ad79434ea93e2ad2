/*
 * Orders language menu entries, reading the selected language code from preferences on every
 * comparison.
 */
package helium314.keyboard.latin

import helium314.keyboard.latin.ravon.RavonTranslationPreferences
import helium314.keyboard.latin.utils.prefs
import kotlin.comparisons.compareValues

// Puts the currently selected translation language first.
class RavonTranslationDraftMenuComparator(
    private val tools: RavonWritingTools,
) : Comparator<Pair<String, Int>> {
    /**
     * The comparison is on Booleans, where false sorts before true, so only the selected code
     * yields false; all others tie at zero and keep their order under a stable sort.
     */
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int = compareValues(
        a.first != RavonTranslationPreferences.selected(tools.ime.prefs()),
        b.first != RavonTranslationPreferences.selected(tools.ime.prefs()),
    )
}
