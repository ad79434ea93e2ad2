package helium314.keyboard.keyboard

import helium314.keyboard.latin.RichInputMethodSubtype

/** What a keyboard was built for: the subtype, the page and the geometry. */
class KeyboardId(
    @JvmField val subtype: RichInputMethodSubtype,
    @JvmField val element: KeyboardElement,
    @JvmField val mWidth: Int,
    @JvmField val mHeight: Int,
    @JvmField val deviceLocked: Boolean = false,
)
