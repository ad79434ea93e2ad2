/*
 * Exposes goBack, bound to a stored nav controller and back action, as a no-argument function.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback10(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
