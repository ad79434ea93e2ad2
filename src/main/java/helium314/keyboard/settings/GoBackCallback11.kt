/*
 * Wraps a nav controller and back action so that invoking the object runs goBack on them.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback11(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
