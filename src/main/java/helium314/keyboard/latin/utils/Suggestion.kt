/*
 * Holds a word paired with an integer score, serializable with kotlinx.serialization.
 */
package helium314.keyboard.latin.utils

import kotlinx.serialization.Serializable

@Serializable
data class Suggestion(val word: String, val score: Int)
