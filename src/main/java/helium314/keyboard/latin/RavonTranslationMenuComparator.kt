/*
 * Orders language entries by matching their codes against a fixed remembered value.
 */
package helium314.keyboard.latin

import kotlin.comparisons.compareValues

// Puts the remembered translation language first.
class RavonTranslationMenuComparator(
    private val remembered: String?,
) : Comparator<Pair<String, Int>> {
    /**
     * A null remembered value matches no code, so every pair compares equal.
     */
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int = compareValues(
        a.first != remembered,
        b.first != remembered,
    )
}
