/*
 * The gesture data screen: pick the dictionary whose words are gathered, switch to this keyboard,
 * choose the apps for background gathering, and share or delete what was gathered. The pieces of
 * the screen are the shared lambdas in GestureDataScreenParts.
 */
package helium314.keyboard.settings.screens.gesturedata

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import helium314.keyboard.latin.R
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.settings.preferences.Preference
import java.io.File
import java.util.Locale

/** A dictionary the gathered words come from; internal ones ship with the app. */
class DictWithInfo(val locale: Locale?, val internal: Boolean)

/**
 * The gathered data lives in the app's files directory, and the screen counts it by lines.
 */
private fun gatheredFile(context: Context) = File(context.filesDir, "gesture_data.txt")

/**
 * Everything on this screen is remembered local state except the active check, which is read again
 * on each composition.
 */
@Composable
fun GestureDataScreen(onClickBack: () -> Unit) {
    val context = LocalContext.current
    /**
     * Only one dictionary is offered, and it is marked internal.
     */
    val dictionaries = remember { listOf(DictWithInfo(Locale.forLanguageTag("uz"), true)) }
    /**
     * The first dictionary starts selected; an empty list would leave nothing selected.
     */
    var chosen by remember { mutableStateOf(dictionaries.firstOrNull()) }
    var showBackground by remember { mutableStateOf(false) }
    /**
     * The count is read once, when the screen is first composed; afterwards only the delete button
     * changes it.
     */
    var gathered by remember { mutableStateOf(gatheredFile(context).takeIf { it.exists() }?.readLines()?.size ?: 0) }
    /**
     * The default input method is stored as "package/service". Matching our package followed by
     * "/" means a package whose name only begins with ours does not count.
     */
    val active = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        ?.startsWith(context.packageName + "/") == true
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClickBack, content = GestureDataScreenParts.backIcon)
            Text(stringResource(R.string.gesture_data_title))
        }
        Text(stringResource(R.string.gesture_data_dictionary))
        // The whole row is selectable, so the radio button has no click handler of its own.
        dictionaries.forEach { dict ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(chosen == dict, onClick = { chosen = dict }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(chosen == dict, null)
                GestureDataScreenParts.dictionaryLabel(dict)
            }
        }
        // getSystemService may return null, so each use is null-safe and does nothing in that
        // case.
        val imm = context.getSystemService(InputMethodManager::class.java)
        // Both branches open the system input method picker; only the wording differs.
        if (active) {
            GestureDataScreenParts.activeLabel()
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { imm?.showInputMethodPicker() }, content = { GestureDataScreenParts.nextLabel() })
                IconButton(onClick = { imm?.showInputMethodPicker() }, content = GestureDataScreenParts.switcherIcon)
            }
        } else {
            Button(onClick = { imm?.showInputMethodPicker() }, content = GestureDataScreenParts.switchKeyboardPrompt)
        }
        // Opens the background gathering dialog below.
        Preference(name = stringResource(R.string.gesture_data_background), onClick = { showBackground = true }, value = GestureDataScreenParts.nextScreenIcon)
        // Shows the line count read when the screen opened or zeroed by delete.
        Text(stringResource(R.string.gesture_data_count, gathered))
        Row {
            // Shares the whole file as plain text through a chooser. A missing file shares an
            // empty string.
            IconButton(onClick = {
                val text = gatheredFile(context).takeIf { it.exists() }?.readText() ?: ""
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
            }, content = GestureDataScreenParts.shareIcon)
            // Opens an external guide page with ACTION_VIEW.
            IconButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/qollanma")))
            }, content = GestureDataScreenParts.linksIcon)
            // Deletes the file and sets the shown count to 0 without reading the file again.
            IconButton(onClick = { gatheredFile(context).delete(); gathered = 0 }, content = GestureDataScreenParts.deleteIcon)
        }
    }
    /**
     * Closing the dialog or tapping its button clears the same flag.
     */
    if (showBackground) {
        AlertDialog(
            onDismissRequest = { showBackground = false },
            confirmButton = { TextButton(onClick = { showBackground = false }) { Text(stringResource(R.string.dialog_close)) } },
            title = { Text(stringResource(R.string.gesture_data_background)) },
            text = GestureDataScreenParts.backgroundGatheringSettings,
        )
    }
}

/** The apps that can be launched, with the set of exceptions to the default kept in the prefs. */
@Composable
fun BackgroundGatheringSettings() {
    // Lists launchable apps and keeps two prefs in step with the switch and the per-app choices.
    val context = LocalContext.current
    val prefs = remember { context.prefs() }
    // Both values are held as MutableState objects, not delegated, so the item content can read
    // and change them.
    val defaultInclude = remember { mutableStateOf(prefs.getBoolean("gesture_data_default_include", false)) }
    // The stored set is copied into a set this state owns.
    val excludedPackages = remember { mutableStateOf(prefs.getStringSet("gesture_data_packages", emptySet())!!.toSet()) }
    // Built once: launcher activities become package, label and icon triples. Only the first
    // activity of each package is kept, and the list is sorted by label.
    val items = remember {
        val pm = context.packageManager
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { Triple(it.activityInfo.packageName, it.loadLabel(pm).toString(), it.loadIcon(pm)) }
            .distinctBy { it.first }
            .sortedBy { it.second }
    }
    // Keyed on both values, so any change rewrites both prefs together. It also runs on first
    // composition and writes back the values just loaded.
    LaunchedEffect(defaultInclude.value, excludedPackages.value) {
        prefs.edit().putBoolean("gesture_data_default_include", defaultInclude.value)
            .putStringSet("gesture_data_packages", excludedPackages.value).apply()
    }
    // The item content is rebuilt only when items change. It holds the state objects, so it always
    // sees their current values.
    val content = remember(items) { BackgroundGatheringItemContent(items, defaultInclude, excludedPackages) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.gesture_data_background_default), Modifier.weight(1f))
            // The set holds exceptions to the default, so a new default starts with none.
            Switch(defaultInclude.value, { defaultInclude.value = it; excludedPackages.value = emptySet() })
        }
        // Capped at 360 dp so a long app list scrolls inside its own area.
        LazyColumn(Modifier.heightIn(max = 360.dp)) {
            // Each row is drawn by index within the lazy item scope.
            items(items.size) { index -> content(this, index) }
        }
    }
}
