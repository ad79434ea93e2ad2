/*
 * Gates and forwards Uzbek personalization events to RavonPersonalLexicon. onCommit and onUnlearn
 * record or roll back a word with its preceding word, but only when allowed accepts the current
 * settings. forget removes a word in many spellings from history and the lexicon. Each call
 * fetches the lexicon through getInstance(context).
 */
package helium314.keyboard.latin.ravon

import android.content.Context
import helium314.keyboard.latin.NgramContext
import helium314.keyboard.latin.personalization.PersonalizationHelper
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.settings.SettingsValues
import helium314.keyboard.latin.utils.prefs
import java.util.Locale
import java.util.concurrent.Future

object RavonPersonalization {
    /**
     * Every condition must hold: a single false one, such as a password field, blocks both
     * recording and rollback.
     */
    internal fun allowed(values: SettingsValues) =
        values.mLocale.language == "uz" &&
            values.mUsePersonalizedDicts &&
            !values.mIncognitoModeEnabled &&
            !values.mIsLocked &&
            !values.mInputAttributes.mIsPasswordField &&
            !values.mInputAttributes.mNoLearning &&
            values.mInputAttributes.mIsGeneralTextInput &&
            values.needsToLookupSuggestions()

    fun visible(context: Context): Boolean =
        context.prefs().getBoolean("use_personalized_dicts", true) &&
            Settings.getValues()?.let {
                // Input type 0 counts as visible alongside general text input.
                !it.mIncognitoModeEnabled && !it.mIsLocked &&
                    (it.mInputAttributes.mInputType == 0 || it.mInputAttributes.mIsGeneralTextInput)
            } ?: true

    @JvmStatic
    fun onCommit(
        context: Context,
        values: SettingsValues,
        word: String,
        ngram: NgramContext,
        manual: Boolean,
        autoCapitalized: Boolean,
        slowConnection: Boolean
    ) {
        // A slow connection skips recording only; onUnlearn still rolls back.
        if (!allowed(values) || slowConnection) return
        // With no previous word the context is null, and the auto-capitalized flag is dropped for
        // manual picks.
        RavonPersonalLexicon.getInstance(context)
            .record(word, ngram.getNthPrevWord(1)?.toString(), manual, autoCapitalized && !manual)
    }

    @JvmStatic
    fun onUnlearn(context: Context, values: SettingsValues, word: String, ngram: NgramContext) {
        if (!allowed(values)) return
        RavonPersonalLexicon.getInstance(context).rollback(word, ngram.getNthPrevWord(1)?.toString())
    }

    /** Removes the word in all its spellings, casings and apostrophe forms from history and the personal lexicon. */
    @JvmStatic
    fun forget(context: Context, word: String): Future<*> {
        // Four base forms times four casings times four apostrophe forms yield at most 64 strings
        // before distinct.
        val variants = listOf(
            word,
            UzbekTransliterator.convert(word, UzbekTransliterator.Script.LEGACY_LATIN),
            RavonWordForm.key(word),
            RavonWordForm.newLatin(word)
        ).flatMap {
            listOf(it, it.lowercase(Locale.ROOT), it.uppercase(Locale.ROOT), it.lowercase(Locale.ROOT)
                .replaceFirstChar(Char::uppercaseChar))
        }
            .flatMap { listOf(it, it.replace('ʻ', '\''), it.replace('ʻ', '‘'), it.replace('ʻ', '’')) }
            .distinct().toTypedArray()
        // History gets every variant, while the lexicon receives only the original word, and its
        // Future is returned.
        PersonalizationHelper.removeUzbekHistoryWords(context, variants)
        return RavonPersonalLexicon.getInstance(context).forget(word)
    }
}
