/*
 * A clickable settings row: optional icon, name, optional description, and an optional trailing
 * value slot.
 */
package helium314.keyboard.settings.preferences

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The whole row is one click target. The icon, description and trailing value are drawn only when
 * given.
 */
@Composable
fun Preference(
    name: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    icon: Int? = null,
    value: @Composable (() -> Unit)? = null,
) {
    // clickable comes before padding, so the touch area includes the padding. heightIn comes
    // before padding too, so the 44 dp minimum includes the padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the row's name as its content description.
        if (icon != null)
            Icon(painterResource(icon), name, Modifier.size(28.dp))
        // The text column takes all leftover width, which pushes the value slot to the row's end.
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyLarge)
            if (description != null)
                // The description uses the secondary text colour beneath the name.
                Text(description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The slot takes whatever size its content needs.
        value?.invoke()
    }
}
