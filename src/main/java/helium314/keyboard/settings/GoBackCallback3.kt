/*
 * Stores a nav controller and back action; each invocation passes them unchanged to goBack.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback3(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
