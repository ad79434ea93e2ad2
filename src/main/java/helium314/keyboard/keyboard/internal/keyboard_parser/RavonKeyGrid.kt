/*
 * Decides whether the fixed key grid applies to four Uzbek main layouts and gives each letter
 * key's width as a fraction of the keyboard width.
 */
package helium314.keyboard.keyboard.internal.keyboard_parser

import android.content.Context
import helium314.keyboard.keyboard.Key.KeyParams
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_DELETE
import helium314.keyboard.keyboard.KeyboardActionListener.Companion.CODE_SHIFT
import helium314.keyboard.keyboard.internal.KeyboardParams
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.LayoutType
import helium314.keyboard.latin.utils.prefs

object RavonKeyGrid {
    private val layouts = setOf("uzbek", "uzbek_new", "uzbek_new_wide", "uzbek_cyrillic")

    /**
     * True only for alphabet or symbol elements of a listed layout without tablet extra keys,
     * whose functional layout is one of the two named ones. The subtype's own functional layout is
     * used first, and the default from preferences otherwise.
     */
    fun enabled(params: KeyboardParams, context: Context): Boolean =
        params.mId.element.isAlphaOrSymbol &&
            layouts.contains(params.mId.subtype.mainLayoutName) &&
            !params.setTabletExtraKeys &&
            (params.mId.subtype.layouts[LayoutType.FUNCTIONAL]
                ?: Settings.readDefaultLayoutName(LayoutType.FUNCTIONAL, context.prefs()))
                .let { it == "functional_keys" || it == "functional_keys_ravon" }

    /**
     * With shift at 0.15 and delete at 0.15 for 10 letters, each letter gets 0.07. Otherwise a
     * fixed per-layout fraction applies, and non-alphabet elements take the else value.
     */
    fun letterWidth(params: KeyboardParams, letterCount: Int, left: KeyParams?, right: KeyParams?): Float =
        if (isDedicatedNewLatin(params) && left?.mCode == CODE_SHIFT && right?.mCode == CODE_DELETE)
            (1f - left.mWidth - right.mWidth) / letterCount
        else
            when (if (params.mId.element.isAlphabet) params.mId.subtype.mainLayoutName else null) {
                "uzbek_cyrillic" -> 1f / 12f
                "uzbek_new_wide" -> 0.1f
                "uzbek_new" -> 1f / 11f
                else -> 0.086666666f
            }

    fun isDedicatedNewLatin(params: KeyboardParams): Boolean =
        params.mId.element.isAlphabet && params.mId.subtype.mainLayoutName == "uzbek_new"
}
