/*
 * Presents a nav controller and back callback as a function value that calls goBack on invocation.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback14(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
