/*
 * Holds a nav controller and back handler, delegating every invocation of the object to goBack.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback16(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
