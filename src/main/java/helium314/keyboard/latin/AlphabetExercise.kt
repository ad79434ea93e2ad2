/*
 * One step of the new-Latin alphabet drill: the letters it trains, the prompt in the older
 * spelling and the expected answer in the newer one.
 */
package helium314.keyboard.latin

internal data class AlphabetExercise(val letters: String, val legacy: String, val modern: String)
