/*
 * The service's keyboard view. A touch is shifted by the tap calibration before its key is looked
 * up; lifting the finger reports the key (unless a calibration session takes the tap), holding it
 * reports a long press instead.
 */
package helium314.keyboard.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import helium314.keyboard.latin.R
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.ravon.calibration.RavonCalibration
import helium314.keyboard.latin.settings.Settings

class MainKeyboardView(context: Context, attrs: AttributeSet?) :
    KeyboardView(context, attrs, R.attr.mainKeyboardViewStyle, KeyboardTheme.getThemeColors(context)) {
    private var mListener: KeyboardActionListener? = null
    private var mLongPressed = false
    private var mDownX = 0
    private var mDownY = 0
    private val mLongPress = Runnable {
        val key = mPressedKey ?: return@Runnable
        mLongPressed = true
        mPressedKey = null
        invalidate()
        mListener?.onLongPressKey(key)
    }

    init {
        mColors.setBackground(this, ColorType.MAIN_BACKGROUND)
    }

    fun setKeyboardActionListener(listener: KeyboardActionListener) {
        mListener = listener
    }

    fun setColors(colors: Colors) {
        mColors = colors
        background = null
        colors.setBackground(this, ColorType.MAIN_BACKGROUND)
        invalidate()
    }

    /** A keyboard narrower than the view (one-handed mode) sits on the side the settings choose. */
    override val keyboardLeft: Int
        get() {
            val kb = keyboard ?: return 0
            val free = (width - kb.mOccupiedWidth).coerceAtLeast(0)
            return if (Settings.getValues().mOneHandedModeGravity == Gravity.LEFT) 0 else free
        }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val kb = keyboard ?: return false
        val x = event.x.toInt() - keyboardLeft
        val y = event.y.toInt() - paddingTop
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val point = RavonCalibration.adjust(kb, x, y)
                mDownX = point.x
                mDownY = point.y
                mLongPressed = false
                mPressedKey = kb.getKey(point.x, point.y)
                if (mPressedKey != null) postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout().toLong())
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(mLongPress)
                val key = mPressedKey
                mPressedKey = null
                invalidate()
                if (key == null || mLongPressed) return true
                // the raw point trains the calibration; a tap it keeps is not typed
                if (RavonCalibration.capture(kb, key.code, x, y, false)) return true
                mListener?.onCodeInput(key.code, mDownX, mDownY)
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(mLongPress)
                mPressedKey = null
                invalidate()
            }
        }
        return true
    }

    override fun deallocateMemory() {
        removeCallbacks(mLongPress)
        super.deallocateMemory()
    }
}
