package helium314.keyboard.latin.utils

/** Whether a foldable device is folded; the host reports no hinge, so never. */
object FoldableUtils {
    @JvmStatic
    fun isFolded(): Boolean = false
}
