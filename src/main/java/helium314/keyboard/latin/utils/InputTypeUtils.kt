/*
 * Classifies raw editor input types; the only check here tells whether a field is a password
 * field.
 */
package helium314.keyboard.latin.utils

import android.text.InputType

object InputTypeUtils {
    /** True for text and number password variations. */
    @JvmStatic
    fun isAnyPasswordInputType(inputType: Int): Boolean {
        // The class bits are kept beside the variation bits because variation values repeat across
        // classes. TYPE_NUMBER_VARIATION_PASSWORD and TYPE_TEXT_VARIATION_URI are both 0x10, and
        // only the class bits separate them.
        val variation = inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
        // Flag bits were masked off above, so a password field with extra flags still matches.
        return variation == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD ||
            variation == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
            variation == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
            variation == InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }
}
