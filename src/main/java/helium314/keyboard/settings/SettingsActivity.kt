/*
 * The Compose settings: the app's Theme around a navigation host with the main page, the Ravon
 * helpers page (with the theme dialog), the text correction page (Latin exceptions) and the gesture data screen. The "ravon_settings_page" extra opens a page directly.
 */
package helium314.keyboard.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import helium314.keyboard.keyboard.RavonTheme
import helium314.keyboard.latin.R
import helium314.keyboard.latin.utils.Theme
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.settings.dialogs.RavonThemeDialog
import helium314.keyboard.settings.preferences.Preference
import helium314.keyboard.settings.screens.HeliBoardGithubPreference
import helium314.keyboard.settings.screens.RavonCalibrationPreference
import helium314.keyboard.settings.screens.RavonFeedbackPreference
import helium314.keyboard.settings.screens.RavonHelpersPreference
import helium314.keyboard.settings.screens.RavonLatinExceptionsPreference
import helium314.keyboard.settings.screens.RavonLearningPreference
import helium314.keyboard.settings.screens.RavonUpdatesPreference
import helium314.keyboard.settings.screens.RavonWebsitePreference
import helium314.keyboard.settings.screens.gesturedata.GestureDataScreen

/**
 * onCreate reads the page extra and hands it, with a finishing back action, to the navigation host
 * that builds every page.
 */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read once here. The LaunchedEffect below acts on it after the host is
        // composed.
        val initialPage = intent?.getStringExtra("ravon_settings_page")
        setContent {
            Theme {
                Surface(Modifier.fillMaxSize()) {
                    // The lambda ends the activity and serves as each page's final back action.
                    SettingsNavHost(initialPage, onClickBack = { finish() })
                }
            }
        }
    }

    @Composable
    private fun SettingsNavHost(initialPage: String?, onClickBack: () -> Unit) {
        // The controller is remembered, so the back stack survives recomposition.
        val navController = rememberNavController()
        // The host always starts at "main"; a requested page is navigated to afterwards.
        NavHost(navController, startDestination = "main") {
            composable("main") {
                // SettingsPage supplies the header with its back button and makes the whole page
                // scroll.
                SettingsPage(stringResource(R.string.settings_title), GoBackCallback(navController, onClickBack)) {
                    // Each Setting draws itself: its content receives the Setting and reads title
                    // and description from it.
                    val settings = listOf(
                        Setting("ravon_helpers", stringResource(R.string.ravon_helpers_title), stringResource(R.string.ravon_helpers_summary)) { RavonHelpersPreference(it) },
                        Setting("text_correction", stringResource(R.string.text_correction_title)) {
                            // The route strings passed to navigate must match the composable
                            // routes declared below.
                            Preference(name = it.title, onClick = { navController.navigate("text_correction") }) { NextScreenIcon() }
                        },
                        Setting("gesture_data", stringResource(R.string.gesture_data_title)) {
                            Preference(name = it.title, onClick = { navController.navigate("gesture_data") }) { NextScreenIcon() }
                        },
                        Setting("ravon_website", stringResource(R.string.ravon_website_title)) { RavonWebsitePreference(it) },
                        Setting("source_code", stringResource(R.string.source_code_title), stringResource(R.string.source_code_summary)) { HeliBoardGithubPreference(it) },
                    )
                    // Rows appear in list order. The feedback row is drawn after them, outside the
                    // list.
                    settings.forEach { it.content(it) }
                    RavonFeedbackPreference()
                }
            }
            composable("ravon_helpers") {
                SettingsPage(stringResource(R.string.ravon_helpers_title), GoBackCallback1(navController, onClickBack)) {
                    val settings = listOf(
                        Setting("ravon_learning", stringResource(R.string.ravon_learning_title)) { RavonLearningPreference(it) },
                        Setting("ravon_calibration", stringResource(R.string.ravon_calibration_title)) { RavonCalibrationPreference(it) },
                        Setting("ravon_updates", stringResource(R.string.ravon_updates_title)) { RavonUpdatesPreference(it) },
                        Setting("ravon_theme", stringResource(R.string.ravon_theme_title)) { setting ->
                            val prefs = LocalContext.current.prefs()
                            // The open flag is remembered inside this row, so only this row shows
                            // the dialog.
                            var open by remember { mutableStateOf(false) }
                            Preference(name = setting.title, onClick = { open = true })
                            // The dialog receives the currently selected theme, an action that
                            // stores a theme by calling select with the shared prefs, and an
                            // action that clears the open flag.
                            if (open) RavonThemeDialog(RavonTheme.selected(prefs), { it.select(prefs) }, { open = false })
                        },
                    )
                    settings.forEach { it.content(it) }
                }
            }
            // This page holds only the Latin exceptions editor.
            composable("text_correction") {
                SettingsPage(stringResource(R.string.text_correction_title), GoBackCallback3(navController, onClickBack)) {
                    RavonLatinExceptionsPreference()
                }
            }
            // The gesture data screen draws its own header, so it is not wrapped in SettingsPage.
            composable("gesture_data") {
                GestureDataScreen(onClickBack = GoBackCallback2(navController, onClickBack))
            }
        }
        // Keyed on initialPage, so it runs once after the host's first composition and again only
        // if the value changes.
        LaunchedEffect(initialPage) {
            navigateToInitialPage(initialPage, navController, this@SettingsActivity)
        }
    }
}

// Leaves the current page, or the activity when no page is below it.
internal fun goBack(navController: NavHostController, onClickBack: () -> Unit) {
    // Pops when a previous entry exists. On the root page, where nothing lies below, the given
    // callback runs instead.
    if (navController.previousBackStackEntry != null) navController.popBackStack()
    else onClickBack()
}

/**
 * Lays out a back button and title above the content, all in one scrolling column.
 */
@Composable
private fun SettingsPage(title: String, onClickBack: () -> Unit, content: @Composable () -> Unit) {
    // The header sits inside the scrolled column, so it scrolls away with the rows.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow runs the page's back action.
            IconButton(onClick = onClickBack) {
                Icon(painterResource(R.drawable.ic_arrow_back), stringResource(R.string.spoken_description_action_previous))
            }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        content()
    }
}
