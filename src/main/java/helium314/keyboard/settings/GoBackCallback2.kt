/*
 * Turns a nav controller and back handler into a callable object that hands both to goBack.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback2(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
