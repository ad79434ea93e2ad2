/*
 * An alert dialog with confirm and dismiss buttons and an optional neutral one. Confirming runs
 * onConfirmed and then closes the dialog through onDismissRequest. The content scrolls when it
 * does not fit the screen.
 */
package helium314.keyboard.settings.dialogs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import helium314.keyboard.latin.R

@Composable
fun ThreeButtonAlertDialog(
    onDismissRequest: () -> Unit,
    onConfirmed: () -> Unit,
    modifier: Modifier = Modifier,
    title: @Composable (() -> Unit)? = null,
    content: @Composable (() -> Unit)? = null,
    checkOk: Boolean = true,
    confirmText: String = stringResource(R.string.save),
    dismissText: String = stringResource(R.string.dialog_close),
    neutralButtonText: String? = null,
    onNeutral: () -> Unit = {},
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        confirmButton = {
            TextButton(enabled = checkOk, onClick = { onConfirmed(); onDismissRequest() }) { Text(confirmText) }
        },
        dismissButton = {
            if (neutralButtonText != null)
                TextButton(onClick = { onNeutral(); onDismissRequest() }) { Text(neutralButtonText) }
            TextButton(onClick = onDismissRequest) { Text(dismissText) }
        },
        title = title,
        text = content?.let { { Box(Modifier.verticalScroll(rememberScrollState())) { it() } } },
    )
}
