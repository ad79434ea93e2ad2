/*
 * The arrow shown at the end of a row that opens another screen or a dialog.
 */
package helium314.keyboard.settings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import helium314.keyboard.latin.R

@Composable
fun NextScreenIcon() {
    Icon(painterResource(R.drawable.ic_arrow_left_rounded), null, Modifier.rotate(180f))
}
