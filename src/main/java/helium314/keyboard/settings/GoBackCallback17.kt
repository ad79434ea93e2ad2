/*
 * Packs a nav controller and back action into one callable whose invoke passes both to goBack.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback17(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
