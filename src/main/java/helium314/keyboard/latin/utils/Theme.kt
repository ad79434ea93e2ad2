/*
 * Wraps composable content in a MaterialTheme whose color scheme is built from five fixed base
 * colors plus a few extra tones. A flag picks the dark or light scheme and defaults to the system
 * setting. Typography keeps the Material defaults, except that the three title styles are bolded.
 */
package helium314.keyboard.latin.utils

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun Theme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Default Material typography, read only so its title styles can be copied below.
    val typography = Typography()
    val ink = Color(0xFF193D32)
    val lime = Color(0xFFDBF58A)
    val paper = Color(0xFFF8F7F2)
    val night = Color(0xFF101C16)
    val pale = Color(0xFFEFF5E8)
    // Dark mode uses lime for primary and secondary with ink on top, while light mode uses ink on
    // paper, so the accent roles invert between the schemes.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = lime,
            onPrimary = ink,
            secondary = lime,
            secondaryContainer = Color(0xFF2D4233),
            onSecondaryContainer = pale,
            background = night,
            onBackground = pale,
            surface = night,
            onSurface = pale,
            surfaceVariant = Color(0xFF203229),
            onSurfaceVariant = Color(0xFFB8C5B3)
        )
    } else {
        lightColorScheme(
            primary = ink,
            onPrimary = paper,
            secondary = ink,
            secondaryContainer = Color(0xFFE8EDDE),
            onSecondaryContainer = ink,
            background = paper,
            onBackground = ink,
            surface = paper,
            onSurface = ink,
            surfaceVariant = Color(0xFFE8EDDE),
            onSurfaceVariant = Color(0xFF6C746C)
        )
    }
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(
            titleLarge = typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            titleMedium = typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            titleSmall = typography.titleSmall.copy(fontWeight = FontWeight.Bold)
        ),
        content = content
    )
}
