package helium314.keyboard.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The service's keyboard view. Skeleton: the keyboard engine (issue 4) fills it. */
class MainKeyboardView(context: Context, attrs: AttributeSet?) : View(context, attrs)
