/*
 * Shows a dialog for choosing a Ravon keyboard theme, with a light/dark toggle, a panel picker and
 * a live keyboard preview above a radio list of every RavonTheme entry. The chosen theme, the
 * day/night toggle and the previewed panel are each held in rememberSaveable state inside the
 * dialog, so they survive recomposition and activity recreation. Tapping a row only changes the
 * local draft. onSelect receives the draft only through the lambda passed to
 * ThreeButtonAlertDialog next to the Save label. The toggle and panel only steer the preview and
 * are never reported back to the caller.
 */
package helium314.keyboard.settings.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import helium314.keyboard.keyboard.KeyboardElement
import helium314.keyboard.keyboard.RavonPalette
import helium314.keyboard.keyboard.RavonTheme
import helium314.keyboard.latin.R
import helium314.keyboard.latin.utils.ResourceUtils

@Composable
fun RavonThemeDialog(
    selected: RavonTheme?,
    onSelect: (RavonTheme) -> Unit,
    onDismiss: () -> Unit,
) {
    // A null selection starts the draft at ORIGINAL, so the list always has one checked row. Later
    // taps only change this draft until the dialog's Save action passes it to onSelect.
    var draft by rememberSaveable { mutableStateOf(selected ?: RavonTheme.ORIGINAL) }
    val resources = LocalContext.current.resources
    // Starts from the current night setting of the resources. It only chooses which palette the
    // preview shows and is not saved with the theme.
    var night by rememberSaveable { mutableStateOf(ResourceUtils.isNight(resources)) }
    var panel by rememberSaveable { mutableStateOf(KeyboardElement.ALPHABET) }

    ThreeButtonAlertDialog(
        onDismiss,
        { onSelect(draft) },
        Modifier.padding(horizontal = 12.dp),
        { Text(stringResource(R.string.ravon_theme_title)) },
        {
            Column {
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Index 0 is Light and index 1 is Dark, so value is true only for Dark.
                    // itemShape(index, 2) gives each of the two segments its outer rounded
                    // corners.
                    listOf(R.string.ravon_theme_light, R.string.ravon_theme_dark).forEachIndexed { index, label ->
                        val value = index == 1
                        SegmentedButton(
                            selected = night == value,
                            onClick = { night = value },
                            shape = SegmentedButtonDefaults.itemShape(index, 2),
                            icon = {},
                        ) { Text(stringResource(label)) }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // 用户切换面板预览 / User-switchable preview panel
                PreviewPanelPicker(selected = panel) { panel = it }
                Spacer(Modifier.height(8.dp))
                // The preview follows both the draft and the toggle. For example, Dark with draft
                // ORIGINAL renders ORIGINAL.night on the currently picked panel.
                RavonKeyboardThemePreview(
                    palette = if (night) draft.night else draft.day,
                    isNight = night,
                    element = panel,
                )
                Spacer(Modifier.height(6.dp))
                // selectableGroup together with Role.RadioButton on each Row lets accessibility
                // services treat the rows as one single-choice group.
                Column(Modifier.selectableGroup()) {
                    for (theme in RavonTheme.entries) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = theme == draft,
                                    onClick = { draft = theme },
                                    role = Role.RadioButton,
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // onClick is null so the Row's selectable modifier alone handles taps.
                            // The button cannot react to a click on its own.
                            RadioButton(selected = theme == draft, onClick = null)
                            Text(
                                stringResource(theme.label),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // Both swatches are shown whatever the light/dark toggle says, so
                            // every row compares the day and night palettes side by side.
                            ThemeSwatch(theme.day)
                            ThemeSwatch(theme.night)
                        }
                    }
                }
            }
        },
        true,
        confirmText = stringResource(R.string.save),
        dismissText = stringResource(R.string.ravon_theme_cancel),
    )
}

/** 预览面板切换：字母 / 符号 / 数字 / Segmented buttons switching the preview panel. */
@Composable
private fun PreviewPanelPicker(selected: KeyboardElement, onSelect: (KeyboardElement) -> Unit) {
    // List order sets the segment order, and panels.size feeds itemShape. Adding a pair here
    // automatically reshapes the corners.
    val panels = listOf(
        KeyboardElement.ALPHABET to R.string.ravon_theme_preview_letters,
        KeyboardElement.SYMBOLS to R.string.ravon_theme_preview_symbols,
        KeyboardElement.NUMPAD to R.string.ravon_theme_preview_numbers,
    )
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        panels.forEachIndexed { index, (element, label) ->
            SegmentedButton(
                selected = selected == element,
                onClick = { onSelect(element) },
                shape = SegmentedButtonDefaults.itemShape(index, panels.size),
                contentPadding = PaddingValues(horizontal = 4.dp),
                icon = {},
            ) {
                // Three segments share the row width with only 4dp of horizontal padding, so long
                // labels are cut to one line with an ellipsis instead of wrapping.
                Text(
                    stringResource(label),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/** 单个主题调色板的小色块预览 / Miniature swatch preview for a color palette. */
@Composable
private fun ThemeSwatch(palette: RavonPalette) {
    // A 34×24dp tile filled with the palette background and outlined with outlineVariant. The
    // outline keeps a background close to the dialog surface visible.
    val shape = RoundedCornerShape(6.dp)
    Row(
        Modifier
            .size(34.dp, 24.dp)
            .background(Color(palette.background), shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape),
        horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Two 11×13dp keys, spaced 2dp apart and centred, show the palette's key colour and then
        // its accent colour.
        val keyShape = RoundedCornerShape(3.dp)
        Box(
            Modifier
                .size(11.dp, 13.dp)
                .background(Color(palette.key), keyShape),
        )
        Box(
            Modifier
                .size(11.dp, 13.dp)
                .background(Color(palette.accent), keyShape),
        )
    }
}
