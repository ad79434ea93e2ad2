package helium314.keyboard.latin

/** The words before the one being typed, the nearest first. */
class NgramContext(vararg prevWords: CharSequence?) {
    private val words = prevWords.toList()

    /** The n-th previous word, 1 being the word right before; null when there is none. */
    fun getNthPrevWord(n: Int): CharSequence? = words.getOrNull(n - 1)

    companion object {
        @JvmField val EMPTY = NgramContext()

        /** The last words of [textBefore], nearest first. */
        @JvmStatic
        fun fromText(textBefore: CharSequence?): NgramContext {
            val words = textBefore?.split(Regex("[\\s\\p{Punct}&&[^'ʻʼ‘’`-]]+"))?.filter { it.isNotEmpty() }.orEmpty()
            return NgramContext(*words.takeLast(3).reversed().toTypedArray())
        }
    }
}
