/*
 * Median touch offset for one row, in key widths and heights.
 */
package helium314.keyboard.latin.ravon.calibration

data class CalibrationOffset(val row: Int, val dx: Float, val dy: Float)
