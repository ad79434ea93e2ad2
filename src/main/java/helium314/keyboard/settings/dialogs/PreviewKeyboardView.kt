/*
 * Draws a non-interactive preview keyboard whose space bar shows a custom label centered on the
 * key. Other keys, and the space bar on number layouts or with a blank label, are drawn by the
 * base view after their text and hint colors are overwritten from the given colors. One label
 * paint is reused for each space bar draw, with its size reset from the key height every time.
 */
package helium314.keyboard.settings.dialogs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import helium314.keyboard.keyboard.Key
import helium314.keyboard.keyboard.KeyboardView
import helium314.keyboard.keyboard.internal.KeyDrawParams
import helium314.keyboard.latin.R
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Colors

internal class PreviewKeyboardView(
    context: Context,
    private val colors: Colors,
    private val spaceLabel: String,
) : KeyboardView(context, null, R.attr.mainKeyboardViewStyle, colors) {

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colors.get(ColorType.SPACE_BAR_TEXT)
        textAlign = Paint.Align.CENTER
    }

    init {
        fitsSystemWindows = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDrawKeyTopVisuals(key: Key, canvas: Canvas, paint: Paint, params: KeyDrawParams) {
        // space bar shows the label centered, shrunk to fit the key width
        if (key.code == ' '.code && keyboard?.mId?.element?.isNumberLayout != true && spaceLabel.isNotBlank()) {
            labelPaint.textSize = key.height * 0.31f
            val textWidth = labelPaint.measureText(spaceLabel)
            val maxTextWidth = key.drawWidth * 0.88f
            // The size scales by the overflow ratio: a key height of 100 gives size 31, and text
            // 200 wide against a 150 draw width (limit 132) gives 31 × 132 / 200 ≈ 20.5.
            val textSize = if (textWidth > maxTextWidth) labelPaint.textSize * (maxTextWidth / textWidth) else labelPaint.textSize
            labelPaint.textSize = textSize
            // Ascent is negative, so this baseline puts the text's vertical midpoint at half the
            // key height.
            val baseline = (key.height - labelPaint.ascent() - labelPaint.descent()) / 2f
            canvas.drawText(spaceLabel, key.drawWidth / 2f, baseline, labelPaint)
            return
        }
        params.mTextColor = colors.get(ColorType.KEY_TEXT)
        params.mFunctionalTextColor = colors.get(ColorType.FUNCTIONAL_KEY_TEXT)
        params.mHintLetterColor = colors.get(ColorType.KEY_HINT_TEXT)
        // Hint labels reuse the key text color rather than a color of their own.
        params.mHintLabelColor = params.mTextColor
        super.onDrawKeyTopVisuals(key, canvas, paint, params)
    }
}
