package helium314.keyboard.keyboard

/** A built page of keys. */
class Keyboard(
    @JvmField val mId: KeyboardId,
    @JvmField val sortedKeys: List<Key>,
    @JvmField val mOccupiedWidth: Int,
    @JvmField val mOccupiedHeight: Int,
) {
    /** The key whose hit box holds the point, else the nearest one; null off the keyboard. */
    fun getKey(x: Int, y: Int): Key? {
        if (x < 0 || y < 0 || x >= mOccupiedWidth || y >= mOccupiedHeight) return null
        return sortedKeys.firstOrNull { it.hitBox.contains(x, y) }
            ?: sortedKeys.minByOrNull { key ->
                val dx = (x - key.hitBox.exactCenterX()); val dy = (y - key.hitBox.exactCenterY())
                dx * dx + dy * dy
            }
    }

    fun getKeyByCode(code: Int): Key? = sortedKeys.firstOrNull { it.code == code }
}
