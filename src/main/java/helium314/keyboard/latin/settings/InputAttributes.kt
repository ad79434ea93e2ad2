/*
 * What the service needs to know about the editor it types into.
 */
package helium314.keyboard.latin.settings

import android.text.InputType
import android.view.inputmethod.EditorInfo
import helium314.keyboard.latin.utils.InputTypeUtils

/**
 * Every flag is computed once, from the input type and IME options. A null EditorInfo gives input
 * type 0, so mNoLearning is false, mIsGeneralTextInput is false because class bits 0 are not
 * TYPE_CLASS_TEXT, and mShouldShowSuggestions is true.
 */
class InputAttributes(editorInfo: EditorInfo?) {
    @JvmField val mInputType: Int = editorInfo?.inputType ?: 0
    @JvmField val mIsPasswordField: Boolean = InputTypeUtils.isAnyPasswordInputType(mInputType)
    @JvmField val mNoLearning: Boolean =
        editorInfo != null && editorInfo.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0
    /**
     * Infix and binds tighter than == and !in, so each mask is applied before comparing. A text
     * field with only TYPE_TEXT_FLAG_CAP_SENTENCES added still counts, because flags lie outside
     * both masks.
     */
    @JvmField val mIsGeneralTextInput: Boolean = mInputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
        !mIsPasswordField && mInputType and InputType.TYPE_MASK_VARIATION !in intArrayOf(
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_FILTER)
    /**
     * This reads as 0 || (text && not password && no NO_SUGGESTIONS flag). A null editor therefore
     * still shows suggestions.
     */
    @JvmField val mShouldShowSuggestions: Boolean = mInputType == 0 ||
        mInputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT && !mIsPasswordField &&
        mInputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS == 0
}
