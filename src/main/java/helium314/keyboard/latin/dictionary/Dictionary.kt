/*
 * Base for suggestion sources, each with a type string and an optional locale; subclasses must
 * supply suggestions and a membership test, while getFrequency returns -1 and close does nothing
 * unless overridden.
 */
package helium314.keyboard.latin.dictionary

import helium314.keyboard.latin.NgramContext
import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import helium314.keyboard.latin.common.ComposedData
import helium314.keyboard.latin.settings.SettingsValuesForSuggestion
import java.util.Locale

/** A source of suggestions for one locale. */
abstract class Dictionary(@JvmField val mDictType: String, @JvmField val mLocale: Locale?) {
    abstract fun getSuggestions(
        data: ComposedData,
        context: NgramContext,
        proximity: Long,
        settings: SettingsValuesForSuggestion,
        session: Int,
        weight: Float,
        modelWeight: FloatArray
    ): ArrayList<SuggestedWordInfo>

    abstract fun isInDictionary(word: String): Boolean

    open fun getFrequency(word: String): Int = -1

    open fun close() {}
}
