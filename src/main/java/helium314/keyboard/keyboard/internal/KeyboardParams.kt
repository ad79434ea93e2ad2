package helium314.keyboard.keyboard.internal

import helium314.keyboard.keyboard.KeyboardId

/** What the layout parser reads while it builds one keyboard. */
class KeyboardParams(@JvmField val mId: KeyboardId) {
    /** Tablets get extra keys beside the letters; this keyboard never sets them. */
    @JvmField var setTabletExtraKeys = false
}
