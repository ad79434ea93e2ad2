/*
 * Settings entries that each open another screen when tapped. Three of them start dedicated
 * activities, one reopens the settings activity on a named page, and two send a view intent for a
 * web address to whatever app handles it. Each reads the context during composition and captures
 * it for the click lambda.
 */
package helium314.keyboard.settings.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import helium314.keyboard.latin.RavonCalibrationActivity
import helium314.keyboard.latin.RavonLearningActivity
import helium314.keyboard.latin.RavonUpdatesActivity
import helium314.keyboard.settings.Setting
import helium314.keyboard.settings.SettingsActivity
import helium314.keyboard.settings.preferences.Preference

@Composable
fun RavonHelpersPreference(setting: Setting) {
    // The context must be read here, because onClick is not composable and cannot read
    // LocalContext itself.
    val ctx = LocalContext.current
    Preference(
        name = setting.title,
        onClick = { ctx.startActivity(Intent(ctx, SettingsActivity::class.java).putExtra("ravon_settings_page", "ravon_helpers")) },
        description = setting.description,
    )
}

@Composable
fun RavonLearningPreference(setting: Setting) {
    val ctx = LocalContext.current
    // Like the next three entries, it shows only the title and passes no description.
    Preference(name = setting.title, onClick = { ctx.startActivity(Intent(ctx, RavonLearningActivity::class.java)) })
}

@Composable
fun RavonCalibrationPreference(setting: Setting) {
    val ctx = LocalContext.current
    Preference(name = setting.title, onClick = { ctx.startActivity(Intent(ctx, RavonCalibrationActivity::class.java)) })
}

@Composable
fun RavonUpdatesPreference(setting: Setting) {
    val ctx = LocalContext.current
    Preference(name = setting.title, onClick = { ctx.startActivity(Intent(ctx, RavonUpdatesActivity::class.java)) })
}

@Composable
fun RavonWebsitePreference(setting: Setting) {
    val ctx = LocalContext.current
    // Sends ACTION_VIEW with a parsed URI instead of naming a class, so the system picks the
    // handling app.
    Preference(name = setting.title, onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/qollanma"))) })
}

@Composable
fun HeliBoardGithubPreference(setting: Setting) {
    val ctx = LocalContext.current
    Preference(
        name = setting.title,
        onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/HeliBorg/HeliBoard"))) },
        description = setting.description,
    )
}
