/*
 * One immutable snapshot of the preferences, read when an editor starts.
 */
package helium314.keyboard.latin.settings

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.ravon.RavonMixedTyping
import helium314.keyboard.latin.utils.FoldableUtils
import helium314.keyboard.latin.utils.ToolbarMode
import helium314.keyboard.latin.utils.prefs
import java.util.Locale

/**
 * A null context leaves prefs null, and then every field below takes its stated default.
 * Settings.getValues builds such a snapshot before anything is loaded.
 */
class SettingsValues(context: Context?, @JvmField val mLocale: Locale, @JvmField val mInputAttributes: InputAttributes) {
    private val prefs = context?.prefs()
    /**
     * Reads one boolean pref and falls back to the default when there is no store.
     */
    private fun bool(key: String, default: Boolean) = prefs?.getBoolean(key, default) ?: default

    @JvmField val mDisplayOrientation: Int =
        context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    /**
     * Only ORIENTATION_LANDSCAPE counts as landscape; square or undefined orientations use the
     * portrait keys.
     */
    private val landscape = mDisplayOrientation == Configuration.ORIENTATION_LANDSCAPE
    private val folded = FoldableUtils.isFolded()
    /**
     * Landscape is bit 0 and folded is bit 1. Here isFolded returns false, so the index is 0 in
     * portrait and 1 in landscape.
     */
    private val postureIndex = findIndexOfDefaultSetting(landscape, folded)
    /**
     * Uses a two-flag key, so portrait reads "keyboard_height_scale_false_false" and landscape
     * reads "keyboard_height_scale_true_false".
     */
    @JvmField val mHeightScale = prefs?.let { Settings.readHeightScale(it, landscape, folded) } ?: 1f
    /** The subtype's secondary locales, with English and Russian added while their mixed-typing switches are on. */
    @JvmField val mSecondaryLocales: List<Locale> = prefs?.let {
        // Computed only when a store exists; a null context gives an empty list.
        RavonMixedTyping.secondaryLocales(mLocale, RichInputMethodManager.getInstance().currentSubtype.extraValues, it)
    }.orEmpty()
    @JvmField val mUsePersonalizedDicts = bool("use_personalized_dicts", true)
    @JvmField val mIncognitoModeEnabled = bool("always_incognito_mode", false)
    /**
     * This is the only field that can change after construction, and it starts false.
     */
    @JvmField var mIsLocked = false
    @JvmField val mShowSuggestions = bool("show_suggestions", true)
    @JvmField val mShowsNumberRow = bool("show_number_row", true)
    @JvmField val mShowsNumberRowInSymbols = bool("show_number_row_in_symbols", true)
    @JvmField val mShowsEmojiKey = bool("show_emoji_key", false)
    @JvmField val mShowsVoiceInputKey = bool("show_voice_key", false)
    @JvmField val mIsSplitKeyboardEnabled = bool("split_keyboard", false)
    @JvmField val mIsFloatingKeyboard = false
    /**
     * The key is built from three flags although the index sets at most two, so the third always
     * reads false. Portrait reads "one_handed_mode_enabled_false_false_false".
     */
    @JvmField val mOneHandedModeEnabled =
        bool(createPrefKeyForBooleanSettings("one_handed_mode_enabled", postureIndex, 3), false)
    /**
     * Gravity.RIGHT is used both when the pref is unset and when there is no store.
     */
    @JvmField val mOneHandedModeGravity = prefs?.getInt(
        createPrefKeyForBooleanSettings("one_handed_mode_gravity", postureIndex, 3), Gravity.RIGHT) ?: Gravity.RIGHT
    @JvmField val mSpaceBarText: String = prefs?.getString("space_bar_text", "").orEmpty()
    /**
     * A missing value makes !! throw, and an unknown name makes valueOf throw. runCatching turns
     * both into EXPANDABLE.
     */
    @JvmField val mToolbarMode: ToolbarMode =
        runCatching { ToolbarMode.valueOf(prefs?.getString("toolbar_mode", null)!!) }.getOrDefault(ToolbarMode.EXPANDABLE)
    val isLanguageSwitchKeyEnabled = bool("show_language_switch_key", false)

    /**
     * Suggestions are looked up only when the user setting and the editor both allow them.
     */
    fun needsToLookupSuggestions() = mShowSuggestions && mInputAttributes.mShouldShowSuggestions
}
