/*
 * Packs a nav controller and back action into a no-argument function that forwards both to goBack.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
