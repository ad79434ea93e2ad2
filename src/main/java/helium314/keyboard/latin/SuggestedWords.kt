/*
 * Holds the suggestion list for one typed word; each entry keeps its kind in the low 8 bits of
 * mKindAndFlags and flags in the high bits. size and getWord read straight from that list.
 */
package helium314.keyboard.latin

import helium314.keyboard.latin.dictionary.Dictionary

/** The suggestions shown for what is being typed; the typed word itself is not among them. */
class SuggestedWords(@JvmField val mTypedWord: String, @JvmField val mSuggestedWordInfoList: List<SuggestedWordInfo>) {
    fun size() = mSuggestedWordInfoList.size
    fun getWord(index: Int) = mSuggestedWordInfoList[index].mWord

    class SuggestedWordInfo(
        @JvmField val mWord: String,
        @JvmField val mPrevWordsContext: String,
        @JvmField val mScore: Int,
        @JvmField val mKindAndFlags: Int,
        @JvmField val mSourceDict: Dictionary?,
        @JvmField val mIndexOfTouchPointOfSecondWord: Int,
        @JvmField val mAutoCommitFirstWordConfidence: Int,
    ) {
        /**
         * Masks off the flags; for example, 0x40000003 and 0xFF gives 3, a prediction with the
         * exact-match flag set.
         */
        val kind get() = mKindAndFlags and KIND_MASK_KIND
        fun isKindOf(kind: Int) = this.kind == kind
        override fun toString() = mWord

        companion object {
            const val NOT_AN_INDEX = -1
            const val NOT_A_CONFIDENCE = -1
            const val KIND_MASK_KIND = 0xFF
            const val KIND_TYPED = 0
            const val KIND_CORRECTION = 1
            const val KIND_COMPLETION = 2
            const val KIND_PREDICTION = 3
            const val KIND_FLAG_EXACT_MATCH = 0x40000000
            const val KIND_FLAG_APPROPRIATE_FOR_AUTO_CORRECTION = 0x10000000
        }
    }

    companion object {
        /**
         * One shared list with no typed word and no entries.
         */
        @JvmField val EMPTY = SuggestedWords("", emptyList())
    }
}
