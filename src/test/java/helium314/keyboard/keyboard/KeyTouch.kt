package helium314.keyboard.keyboard

import android.view.MotionEvent
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Touches the middle of the key with [code] on the switcher's keyboard view, down, held for [holdMillis], then up, as a finger would. */
fun KeyboardSwitcher.touchKey(code: Int, holdMillis: Long = 0) {
    val keyboard = keyboard!!
    val key = keyboard.getKeyByCode(code)!!
    val view = mainKeyboardView!!.apply { layout(0, 0, keyboard.mOccupiedWidth, keyboard.mOccupiedHeight) }
    fun touch(action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, key.x + key.width / 2f, key.y + key.height / 2f, 0))
    touch(MotionEvent.ACTION_DOWN)
    if (holdMillis > 0) ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS)
    touch(MotionEvent.ACTION_UP)
}
