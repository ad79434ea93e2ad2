/*
 * Stores a nav controller and back action; invoke forwards both, unchanged, to goBack each time.
 */
package helium314.keyboard.settings

import androidx.navigation.NavHostController

internal class GoBackCallback13(
    private val navController: NavHostController,
    private val onClickBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = goBack(navController, onClickBack)
}
