/*
 * The inline draft's text view: shows the draft with a cursor mark at its position (or the hint
 * while empty), and turns a tap into the character offset it landed on.
 */
package helium314.keyboard.latin

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.TextView
import androidx.core.content.ContextCompat

@SuppressLint("ViewConstructor")
class RavonDraftField(context: Context, private val onTap: ((Int) -> Unit)? = null) : TextView(context) {
    private var shown = ""
    private var cursor = 0

    init {
        textSize = 16f
        setTextColor(ContextCompat.getColor(context, R.color.ravon_ink))
    }

    fun render(value: String, cursor: Int, hint: String) {
        shown = value
        this.cursor = cursor
        this.hint = hint
        text = if (value.isEmpty() || onTap == null) value else value.substring(0, cursor) + "|" + value.substring(cursor)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val tap = onTap ?: return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            // the offset in the shown text, less the cursor mark when the tap lies behind it
            val offset = getOffsetForPosition(event.x, event.y).takeIf { it >= 0 } ?: shown.length
            tap((if (shown.isNotEmpty() && offset > cursor) offset - 1 else offset).coerceIn(0, shown.length))
        }
        return true
    }
}
