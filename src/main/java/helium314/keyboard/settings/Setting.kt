/*
 * One row of a settings page: its key, the texts the row shows and the composable that draws it.
 */
package helium314.keyboard.settings

import androidx.compose.runtime.Composable

class Setting(
    val key: String,
    val title: String,
    val description: String? = null,
    val content: @Composable (Setting) -> Unit,
)
