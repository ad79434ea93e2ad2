package helium314.keyboard.latin

import android.inputmethodservice.InputMethodService
import android.view.ViewGroup

/** The keyboard service. Skeleton with the members the writing tools call; issue 5 fills it. */
class LatinIME : InputMethodService() {
    /** The view group the writing tools open their inline draft in; null until the input view exists. */
    var ravonDraftHost: ViewGroup? = null
        private set

    fun refreshRavonActionUndo() {}

    fun removeSuggestion(word: String) {}

    fun removeExternalSuggestions() {}

    fun launchEmojiSearch() {}

    fun reloadRavonKeyboard() {}
}
