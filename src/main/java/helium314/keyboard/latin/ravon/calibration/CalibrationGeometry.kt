/*
 * Describes a layout for calibration and builds a tap order: in ascending row order, up to four
 * keys per row from left to right, then that list reversed.
 */
package helium314.keyboard.latin.ravon.calibration

data class CalibrationGeometry(
    val id: String,
    val layout: String,
    val orientation: Int,
    val keys: List<CalibrationKey>,
) {
    fun sequence(): List<CalibrationKey> {
        val result = ArrayList<CalibrationKey>()
        keys.groupBy(CalibrationKey::row).toSortedMap().forEach { (_, rowKeys) ->
            val sorted = rowKeys.sortedBy(CalibrationKey::x)
            // With 10 keys this picks indices 0, 3, 6 and 9.
            listOf(0, sorted.size / 3, sorted.size * 2 / 3, sorted.lastIndex)
                .distinct()
                .forEach { result += sorted[it] }
        }
        return result + result.reversed()
    }
}
