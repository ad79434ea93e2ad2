/*
 * Bundles a nav controller with a back action so that calling the object runs goBack on them.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback1(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
