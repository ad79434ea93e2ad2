/*
 * A layout key with a float center and size plus a pixel box whose right and bottom edges are
 * exclusive.
 */
package helium314.keyboard.latin.ravon.calibration

data class CalibrationKey(
    val code: Int,
    val row: Int,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val label: String,
) {
    fun contains(px: Int, py: Int) = px in left until right && py in top until bottom
}
