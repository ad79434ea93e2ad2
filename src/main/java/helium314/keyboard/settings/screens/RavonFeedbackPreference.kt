/*
 * A settings row that opens a dialog for sending feedback about Ravon. The user picks one category
 * from RavonFeedback.Category with radio rows and may type details. The confirm button passes both
 * to RavonFeedback.share and opens the resulting intent in a system chooser. Three pieces of
 * Compose state drive this: open, selectedCategory and details.
 */
package helium314.keyboard.settings.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import helium314.keyboard.latin.R
import helium314.keyboard.latin.ravon.RavonFeedback
import helium314.keyboard.settings.preferences.Preference

@Composable
fun RavonFeedbackPreference() {
    val context = LocalContext.current
    // Setting this flag is the only thing the row click does. Dismissing, either by the cancel
    // button or by tapping outside, clears it again.
    var open by remember { mutableStateOf(false) }
    Preference(
        name = "Fikr bildirish",
        onClick = { open = true },
        description = "Tavsiya yoki tugma bilan bog‘liq holatni ulashing",
        icon = R.drawable.ic_settings_about,
        value = { }
    )
    // Because the function returns early here, the remembered state below only exists while the
    // dialog is shown. Closing drops it from composition, so each reopen starts with no category
    // and empty details.
    if (!open) return
    // Null means no choice yet. The confirm button stays disabled until a row assigns a category,
    // which is why the elvis return in its onClick should not trigger.
    var selectedCategory by remember { mutableStateOf<RavonFeedback.Category?>(null) }
    var details by remember { mutableStateOf("") }
    // With decorFitsSystemWindows false, the dialog window receives the keyboard insets itself, so
    // imePadding can lift the content above the soft keyboard.
    AlertDialog(
        onDismissRequest = { open = false },
        modifier = Modifier
            .imePadding()
            .padding(horizontal = 12.dp),
        confirmButton = {
            TextButton(
                enabled = selectedCategory != null,
                onClick = {
                    val category = selectedCategory ?: return@TextButton
                    context.startActivity(
                        Intent.createChooser(
                            RavonFeedback.share(category, details),
                            "Fikrni ulashish"
                        )
                    )
                }
            ) { Text("Telegram orqali yuborish") }
        },
        dismissButton = {
            TextButton(onClick = { open = false }) { Text("Bekor qilish") }
        },
        title = { Text("Fikr bildirish") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                // selectableGroup together with each row's selectable and Role.RadioButton makes
                // the whole row the tap target. Accessibility services then treat the rows as one
                // radio group.
                Column(Modifier.selectableGroup()) {
                    // One row is drawn per enum entry, in declaration order.
                    RavonFeedback.Category.entries.forEach { category ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = selectedCategory == category,
                                    onClick = { selectedCategory = category },
                                    role = Role.RadioButton
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The onClick is null so that only the parent row handles taps,
                            // avoiding a second click target.
                            RadioButton(selectedCategory == category, null)
                            Text(category.label)
                        }
                    }
                }
                // Input is cut to 1,000 characters, so pasting 1,500 keeps only the first 1,000.
                // maxLines limits visible height, not length.
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it.take(1_000) },
                    label = { Text("Nimalarni sinab ko‘rganingiz, nima bo‘lgani haqida qisqacha...") },
                    maxLines = 4,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth()
                )
                // Tells the user what the shared message will contain.
                Text("Siz yozgan izoh, tanlangan mavzu va Ravon versiyasi ulashiladi.")
            }
        },
        properties = DialogProperties(decorFitsSystemWindows = false)
    )
}
