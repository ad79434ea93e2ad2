/*
 * Holds one stateless helper that picks a start page for the settings navigation.
 */
package helium314.keyboard.settings

// Opens the requested start page and drops the extra so it is not opened again.
internal fun navigateToInitialPage(
    initialPage: String?,
    navController: androidx.navigation.NavHostController,
    host: android.app.Activity?,
) {
    // Only this exact name triggers navigation; null or any other value leaves everything
    // unchanged.
    if (initialPage == "ravon_helpers") {
        navController.navigate("ravon_helpers") {
            launchSingleTop = true
        }
        host?.intent?.removeExtra("ravon_settings_page")
    }
}
