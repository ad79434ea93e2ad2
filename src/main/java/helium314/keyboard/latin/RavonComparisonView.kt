/*
 * Shows two labelled text panels, one for the original text and one for the result. They sit side
 * by side on a wide screen and stack vertically otherwise. Each panel has a muted label, marked as
 * an accessibility heading, above a larger body text. The body text carries a tag so it can be
 * found by tag.
 */
package helium314.keyboard.latin

import android.content.Context
import android.content.res.Configuration
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

class RavonComparisonView(context: Context, original: String, result: String) : LinearLayout(context) {
    init {
        // A screen counts as wide in landscape or at 600dp width or more, so a portrait tablet at
        // 800dp also lays the panels out side by side.
        val wide = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            resources.configuration.screenWidthDp >= 600
        orientation = if (wide) HORIZONTAL else VERTICAL
        // 12dp is converted to whole pixels, so at density 2.0 pad is 24 px. The same value pads
        // both the outer layout and each panel.
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        // Each Triple holds a label, the tag for the body view and the body text.
        listOf(Triple("Asl matn", "ravon_preview_original", original),
               Triple("Natija", "ravon_preview_result", result)).forEach { (label, tag, text) ->
            val panel = LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(pad, pad, pad, pad)
                // A zero width with weight 1 splits the row equally between the two panels. In
                // vertical mode each panel takes the full width instead.
                layoutParams = if (wide) {
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                } else {
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                }
            }
            panel.addView(TextView(context).apply {
                this.text = label
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.ravon_muted))
                // Only a bottom gap is set, at half the padding, for example 12 px when pad is 24.
                setPadding(0, 0, 0, pad / 2)
                ViewCompat.setAccessibilityHeading(this, true)
            })
            panel.addView(TextView(context).apply {
                this.tag = tag
                this.text = text
                textSize = 18f
                setTextColor(ContextCompat.getColor(context, R.color.ravon_ink))
            })
            addView(panel)
        }
    }
}
