/*
 * Gives goBack a fixed nav controller and back action behind a no-argument function type.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback6(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
