package helium314.keyboard.keyboard.internal

/** Text sizes and colours a key's top visuals are drawn with; the view fills it before each key. */
class KeyDrawParams {
    @JvmField var mLabelSize = 0f
    @JvmField var mHintLabelSize = 0f
    @JvmField var mTextColor = 0
    @JvmField var mFunctionalTextColor = 0
    @JvmField var mHintLetterColor = 0
    @JvmField var mHintLabelColor = 0
}
