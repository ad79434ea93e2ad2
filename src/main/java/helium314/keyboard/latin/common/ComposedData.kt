package helium314.keyboard.latin.common

/** The word being composed and whether it came from a gesture. */
class ComposedData(@JvmField val mIsBatchMode: Boolean, @JvmField val mTypedWord: String)
