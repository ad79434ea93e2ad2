package helium314.keyboard.keyboard

import android.graphics.Rect

/** One key of a built keyboard; x and y are its top left corner in the keyboard's pixels. */
class Key(
    @JvmField val code: Int,
    @JvmField val label: String?,
    @JvmField val hintLabel: String?,
    @JvmField val x: Int,
    @JvmField val y: Int,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val isFunctional: Boolean,
    @JvmField val moreKeys: List<String> = emptyList(),
) {
    /** The drawn part of the key, the gap between keys left out. */
    val drawWidth: Int get() = width - GAP
    val hitBox = Rect(x, y, x + width, y + height)

    override fun toString() = label ?: code.toString()

    /** A key while its row is laid out: its width is a fraction of the keyboard's width. */
    class KeyParams(
        @JvmField val mCode: Int,
        @JvmField val mLabel: String?,
        @JvmField var mWidth: Float,
        @JvmField val mHintLabel: String? = null,
        @JvmField val mMoreKeys: List<String> = emptyList(),
    ) {
        val isFunctional get() = mCode < 0 || mCode == ' '.code || mCode == '\n'.code
    }

    companion object {
        const val GAP = 4
    }
}
