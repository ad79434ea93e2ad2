/*
 * Wraps the arguments of one phrase action into a callable object, so that a later call with a
 * result forwards everything to RavonWritingTools.handlePhraseResult.
 */
package helium314.keyboard.latin

import helium314.keyboard.latin.ravon.RavonEditorSession
import helium314.keyboard.latin.ravon.RavonPhrases

internal class RavonPhraseLambda(
    private val map: Map<*, *>,
    private val text: String,
    private val tools: RavonWritingTools,
    private val session: RavonEditorSession,
    private val phrase: RavonPhrases.Phrase,
    private val action: String,
    private val items: List<*>,
    private val index: Int,
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        // The value must be a String, because the cast fails otherwise.
        return RavonWritingTools.handlePhraseResult(
            map, text, tools, session, phrase, action, items, index, value as String,
        )
    }
}
