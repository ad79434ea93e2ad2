/*
 * Holds a nav controller and back handler and calls goBack with them whenever it is invoked.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback7(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
