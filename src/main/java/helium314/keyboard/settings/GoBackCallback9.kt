/*
 * Keeps a nav controller and back callback; calling the object delegates to goBack with both.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback9(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
