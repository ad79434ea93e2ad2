/*
 * Turns calibration touches into one offset per keyboard row, or null when the data is too sparse,
 * too scattered or out of range. Each row is checked on its own: touches become offsets from the
 * aimed key's center in key units, and the row's median offset is kept only if the median absolute
 * deviation is small. Any failing row rejects the whole fit.
 */
package helium314.keyboard.latin.ravon.calibration

import kotlin.math.abs

object CalibrationFit {
    // median of the list; for even sizes the mean of the two middle values
    private fun median(values: List<Float>): Float {
        val sorted = values.sorted()
        // For 4 values the indices are 1 and 2; for 5 both are 2, so odd sizes average the middle
        // value with itself.
        val lower = sorted[(sorted.lastIndex) / 2]
        val upper = sorted[sorted.size / 2]
        return (lower + upper) / 2f
    }

    fun fit(geometry: CalibrationGeometry, samples: List<CalibrationSample>): CalibrationProfile? {
        if (samples.size !in 18..300) return null
        if (!samples.all { it.key in geometry.keys && it.x.isFinite() && it.y.isFinite() }) return null
        // Rows come from the geometry, so a row with no samples makes rowSamples empty and returns
        // null.
        val rows = geometry.keys.map { it.row }.distinct()
        val offsets = mutableListOf<CalibrationOffset>()
        for (row in rows) {
            val rowSamples = samples.filter { it.key.row == row }
            if (rowSamples.size < 6) return null
            val xSamples = rowSamples.map { it.key.x }.distinct()
            if (xSamples.size < 3) return null

            // offsets relative to the key center, in units of key size
            val dx = rowSamples.map { (it.x - it.key.x) / it.key.width }
            val dy = rowSamples.map { (it.y - it.key.y) / it.key.height }
            if (dx.any { abs(it) > 0.75f } ||
                dy.any { abs(it) > 0.65f }) return null

            val medianX = median(dx)
            val medianY = median(dy)
            // median absolute deviation, rejects rows with scattered touches
            val madX = median(dx.map { abs(it - medianX) })
            val madY = median(dy.map { abs(it - medianY) })
            if (madX > 0.18f ||
                madY > 0.16f) return null

            offsets += CalibrationOffset(
                row = row,
                dx = medianX.coerceIn(-0.22f, 0.22f),
                dy = medianY.coerceIn(-0.22f, 0.22f),
            )
        }
        // valid() also requires rows 0 to 4 and at most five offsets, so larger geometries yield
        // null.
        return CalibrationProfile(
            geometry = geometry.id,
            offsets = offsets,
            samples = samples.size,
            created = System.currentTimeMillis(),
        ).takeIf { it.valid() }
    }
}
