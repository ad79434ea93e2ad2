/*
 * Binds goBack to one nav controller and back handler behind a callable with no parameters.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback12(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
