/*
 * Shows a settings row that opens a dialog for editing the word-exception list held by
 * RavonLatinTyping. The dialog loads the list when it opens, adds the word typed into a text
 * field, and removes a word with each row's delete button. After every successful add and after
 * every delete, it re-reads the list from RavonLatinTyping and sorts it, rather than editing the
 * shown list directly. The opened flag is set by the row's click and cleared by dismissing or
 * closing the dialog.
 */
package helium314.keyboard.settings.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import helium314.keyboard.latin.R
import helium314.keyboard.latin.ravon.RavonLatinTyping
import helium314.keyboard.settings.NextScreenIcon
import helium314.keyboard.settings.preferences.Preference

@Composable
fun RavonLatinExceptionsPreference() {
    val context = LocalContext.current
    // opened is the only state kept while the dialog is closed; the dialog's own state is created
    // further down, only once it is shown.
    var opened by remember { mutableStateOf(false) }
    val title = stringResource(R.string.ravon_latin_exceptions_title)
    val summary = stringResource(R.string.ravon_latin_exceptions_summary)

    Preference(
        name = title,
        onClick = { opened = true },
        description = summary,
    ) { NextScreenIcon() }

    // Returning early keeps the dialog and its remembered state out of composition while it is
    // closed, so words, input and invalid start fresh each time the dialog opens, with the list
    // reloaded from storage.
    if (!opened) return
    var words by remember { mutableStateOf(RavonLatinTyping.exceptions(context).sorted()) }
    var input by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { opened = false },
        title = { Text(title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it; invalid = false },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("So‘z") },
                    supportingText = {
                        if (invalid) Text(stringResource(R.string.ravon_latin_exceptions_invalid))
                    },
                    isError = invalid,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                )
                TextButton(
                    onClick = {
                        invalid = !RavonLatinTyping.addException(context, input)
                        if (!invalid) {
                            input = ""
                            // Reloading from storage, rather than appending input, keeps the shown
                            // list matching what is stored and in sorted order.
                            words = RavonLatinTyping.exceptions(context).sorted()
                        }
                    },
                    enabled = input.isNotBlank(),
                    content = { Text("Qo‘shish") },
                )
                if (words.isEmpty()) {
                    Text("Ro‘yxat bo‘sh")
                } else {
                    // The height cap of 260dp makes a long list scroll inside the dialog instead
                    // of growing without limit.
                    LazyColumn(modifier = Modifier.heightIn(max = 260.dp)) {
                        // Each word serves as its own item key, which keeps row identity stable
                        // when entries above it are removed.
                        items(words, key = { it }) { word ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(word, modifier = Modifier.weight(1f))
                            // Deletion writes to storage first and then reloads and re-sorts the
                            // list, the same order the add button uses.
                            IconButton(onClick = {
                                    RavonLatinTyping.removeException(context, word)
                                    words = RavonLatinTyping.exceptions(context).sorted()
                                }) {
                                    Icon(Icons.Default.Delete, contentDescription = "O‘chirish")
                                }
                        }
                    }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { opened = false }, content = { Text(stringResource(R.string.dialog_close)) })
        },
    )
}
