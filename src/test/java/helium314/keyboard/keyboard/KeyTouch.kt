package helium314.keyboard.keyboard

import android.view.MotionEvent

/** Touches the middle of the key with [code] on the switcher's keyboard view, down then up, as a finger would. */
fun KeyboardSwitcher.touchKey(code: Int) {
    val keyboard = keyboard!!
    val key = keyboard.getKeyByCode(code)!!
    val view = mainKeyboardView!!.apply { layout(0, 0, keyboard.mOccupiedWidth, keyboard.mOccupiedHeight) }
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, key.x + key.width / 2f, key.y + key.height / 2f, 0)) }
}
