/*
 * Captures a nav controller with its back action and runs goBack with them each time it is called.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback15(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
