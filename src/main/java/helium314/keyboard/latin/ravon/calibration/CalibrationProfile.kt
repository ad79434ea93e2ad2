/*
 * Result of a fit for one geometry id, with a check that bounds every field.
 */
package helium314.keyboard.latin.ravon.calibration

import kotlin.math.abs

data class CalibrationProfile(
    val geometry: String,
    val offsets: List<CalibrationOffset>,
    val samples: Int,
    val created: Long,
) {
    fun valid(): Boolean =
        geometry.isNotBlank() && geometry.length <= 160 &&
            samples in 18..300 &&
            offsets.size in 1..5 &&
            offsets.map(CalibrationOffset::row).distinct().size == offsets.size && offsets.all {
                it.row in 0 until 5 && it.dx.isFinite() &&
                    it.dy.isFinite() &&
                    abs(it.dx) <= 0.22f &&
                    abs(it.dy) <= 0.22f
            }
}
