/*
 * One recorded touch at x and y aimed at the given key.
 */
package helium314.keyboard.latin.ravon.calibration

data class CalibrationSample(val key: CalibrationKey, val x: Float, val y: Float)
