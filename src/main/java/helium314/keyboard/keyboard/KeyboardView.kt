/*
 * Draws a Keyboard: each key's background in the theme's colour for its kind, then its label and
 * hint. The keyboard sits at the start of the view, or at its end for one-handed mode on the right.
 */
package helium314.keyboard.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import helium314.keyboard.keyboard.internal.KeyDrawParams
import helium314.keyboard.latin.R
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Colors

open class KeyboardView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, protected var mColors: Colors) :
    View(context, attrs, defStyleAttr) {
    private var mKeyboard: Keyboard? = null
    val keyboard: Keyboard? get() = mKeyboard
    /** The key under the finger, drawn in the pressed colour. */
    protected var mPressedKey: Key? = null
    private val mLabelSize: Float
    private val mHintSize: Float
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val mDrawParams = KeyDrawParams()
    private val mRect = RectF()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.KeyboardView, defStyleAttr, R.style.KeyboardView)
        mLabelSize = a.getDimension(R.styleable.KeyboardView_keyLabelSize, 0f)
        mHintSize = a.getDimension(R.styleable.KeyboardView_keyHintSize, 0f)
        a.recycle()
    }

    open fun setKeyboard(keyboard: Keyboard) {
        mKeyboard = keyboard
        mPressedKey = null
        requestLayout()
        invalidate()
    }

    /** Left edge of the keyboard inside the view. */
    protected open val keyboardLeft: Int get() = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val kb = mKeyboard ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) kb.mOccupiedWidth
            else MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, kb.mOccupiedHeight + paddingTop + paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val kb = mKeyboard ?: return
        val radius = if (mColors.themeStyle == KeyboardTheme.STYLE_ROUNDED) Key.GAP * 3f else Key.GAP / 2f
        kb.sortedKeys.forEach { key ->
            val count = canvas.save()
            canvas.translate((keyboardLeft + key.x + Key.GAP / 2).toFloat(), (paddingTop + key.y + Key.GAP / 2).toFloat())
            val type = when {
                key === mPressedKey -> ColorType.PRESSED_KEY_BACKGROUND
                key.code == ' '.code -> ColorType.SPACE_BAR_BACKGROUND
                key.isFunctional -> ColorType.FUNCTIONAL_KEY_BACKGROUND
                else -> ColorType.KEY_BACKGROUND
            }
            // without borders only functional and pressed keys show a surface
            if (mColors.hasKeyBorders || type != ColorType.KEY_BACKGROUND) {
                mPaint.color = mColors.get(type)
                mRect.set(0f, 0f, key.drawWidth.toFloat(), (key.height - Key.GAP).toFloat())
                canvas.drawRoundRect(mRect, radius, radius, mPaint)
            }
            mDrawParams.mLabelSize = if (mLabelSize > 0f) minOf(mLabelSize, key.height * 0.5f) else key.height * 0.4f
            mDrawParams.mHintLabelSize = if (mHintSize > 0f) minOf(mHintSize, key.height * 0.25f) else key.height * 0.2f
            mDrawParams.mTextColor = mColors.get(ColorType.KEY_TEXT)
            mDrawParams.mFunctionalTextColor = mColors.get(ColorType.FUNCTIONAL_KEY_TEXT)
            mDrawParams.mHintLetterColor = mColors.get(ColorType.KEY_HINT_TEXT)
            mDrawParams.mHintLabelColor = mColors.get(ColorType.KEY_HINT_TEXT)
            onDrawKeyTopVisuals(key, canvas, mPaint, mDrawParams)
            canvas.restoreToCount(count)
        }
    }

    /** Draws the label centred and the hint in the top right corner; the canvas is at the key's top left. */
    protected open fun onDrawKeyTopVisuals(key: Key, canvas: Canvas, paint: Paint, params: KeyDrawParams) {
        val height = key.height - Key.GAP
        key.label?.let { label ->
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = params.mLabelSize
            paint.color = if (key.isFunctional) params.mFunctionalTextColor else params.mTextColor
            canvas.drawText(label, key.drawWidth / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint)
        }
        key.hintLabel?.let { hint ->
            paint.textAlign = Paint.Align.RIGHT
            paint.textSize = params.mHintLabelSize
            paint.color = params.mHintLabelColor
            canvas.drawText(hint, key.drawWidth - params.mHintLabelSize * 0.4f, -paint.ascent() + params.mHintLabelSize * 0.2f, paint)
            paint.textAlign = Paint.Align.CENTER
        }
    }

    /** Lets go of the keyboard; the view draws nothing until it gets a new one. */
    open fun deallocateMemory() {
        mKeyboard = null
        mPressedKey = null
    }
}
