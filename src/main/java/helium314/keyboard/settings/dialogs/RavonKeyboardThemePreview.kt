/*
 * Draws a non-interactive preview of the keyboard in a given palette and day or night mode. The
 * outer box measures the width that is available, then builds a keyboard layout at that width from
 * the current settings and subtype. That keyboard is shown through an Android view, below an
 * optional mock suggestion strip. The theme wrapper, colors and keyboard are remembered, so each
 * is rebuilt only when its own inputs change. The view's background is painted only once the view
 * has been laid out.
 */
package helium314.keyboard.settings.dialogs

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import helium314.keyboard.keyboard.KeyboardElement
import helium314.keyboard.keyboard.KeyboardLayoutSet
import helium314.keyboard.keyboard.KeyboardTheme
import helium314.keyboard.keyboard.RavonPalette
import helium314.keyboard.latin.R
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.ResourceUtils
import helium314.keyboard.latin.utils.ToolbarMode
import kotlin.math.roundToInt

/**
 * The palette's id and isNight choose the color set. The element's ordinal decides which keyboard
 * page is built, and it is a remember key so that switching pages rebuilds the keyboard.
 */
@Composable
fun RavonKeyboardThemePreview(
    palette: RavonPalette,
    isNight: Boolean,
    element: KeyboardElement,
) {
    val context = LocalContext.current
    val previewDescription = stringResource(R.string.ravon_theme_preview)
    val settings = Settings.getValues()

    // The wrapper is remembered per style id, so the layout builder and the view both inflate with
    // the current keyboard theme's attributes.
    val styleId = KeyboardTheme.getKeyboardTheme(context).mStyleId
    val themeContext = remember(context, styleId) {
        ContextThemeWrapper(context, styleId)
    }
    val subtype = RichInputMethodManager.getInstance().currentSubtype
    // The colors are rebuilt only when the palette, context or night flag changes. The palette is
    // passed by its id alone.
    val colors = remember(palette, context, isNight) {
        KeyboardTheme.getThemeColors(context, palette.id, isNight)
    }

    // The semantics of every child are replaced, so accessibility announces one preview
    // description instead of the individual keys.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clearAndSetSemantics { contentDescription = previewDescription },
    ) {
        val density = LocalDensity.current
        // The width is coerced to at least 1 so that the layout geometry is never zero wide.
        val keyboardWidthPx = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
        // The settings object is itself a key, so any new settings instance forces the keyboard to
        // be rebuilt.
        val keyboard = remember(themeContext, keyboardWidthPx, subtype, settings, element.ordinal) {
            // Coercing the default width to at least 1 keeps the scale ratio below from dividing
            // by zero. For example, a configured height of 800 px with a default width of 1080 px
            // and a preview width of 540 px gives 800 × 0.5 = 400 px.
            val defaultKeyboardWidthPx = ResourceUtils.getDefaultKeyboardWidth(context).coerceAtLeast(1)
            // scale the configured keyboard height to the preview width
            val keyboardHeightPx = (
                ResourceUtils.getKeyboardHeight(context.resources, settings) *
                    (keyboardWidthPx.toFloat() / defaultKeyboardWidthPx)
                ).roundToInt().coerceAtLeast(1)
            KeyboardLayoutSet.Builder(themeContext, null)
                .setKeyboardGeometry(keyboardWidthPx, keyboardHeightPx)
                .setSubtype(subtype)
                .setSettings(settings)
                .build()
                .buildPreview(element)
        }

        Column {
            // The strip is added only when the toolbar mode is not HIDDEN, which matches whether
            // the real keyboard would show one.
            if (settings.mToolbarMode != ToolbarMode.HIDDEN) {
                PreviewSuggestions(colors)
            }
            // The factory runs once and update does nothing, so a new keyboard or new colors would
            // never reach an existing view. Keying the block on both makes Compose discard the old
            // view and create a new one.
            key(keyboard, colors) {
                // When the space bar text setting is empty, the subtype's middle display name is
                // used instead. The view's memory is freed in onRelease, both when it leaves the
                // composition and when the key change replaces it.
                AndroidView(
                    modifier = Modifier.fillMaxWidth(),
                    factory = { viewContext: Context ->
                        PreviewKeyboardView(
                            themeContext,
                            colors,
                            settings.mSpaceBarText.ifEmpty { subtype.middleDisplayName },
                        ).apply {
                            setKeyboard(keyboard)
                            // If the view already has a layout and none is pending, the background
                            // is applied straight away. Otherwise it is deferred until the first
                            // layout pass.
                            if (isLaidOut && !isLayoutRequested) {
                                // Any existing background is cleared before the colors set the
                                // main background.
                                background = null
                                colors.setBackground(this, ColorType.MAIN_BACKGROUND)
                            } else {
                                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                    override fun onLayoutChange(
                                        view: View,
                                        left: Int,
                                        top: Int,
                                        right: Int,
                                        bottom: Int,
                                        oldLeft: Int,
                                        oldTop: Int,
                                        oldRight: Int,
                                        oldBottom: Int,
                                    ) {
                                        // The listener removes itself, so the background is set
                                        // once and not on every later relayout.
                                        view.removeOnLayoutChangeListener(this)
                                        background = null
                                        // this@apply is the preview view itself, the same object
                                        // as view.
                                        colors.setBackground(this@apply, ColorType.MAIN_BACKGROUND)
                                    }
                                })
                            }
                        }
                    },
                    onRelease = { it.deallocateMemory() },
                    update = {},
                )
            }
        }
    }
}

@Composable
private fun PreviewSuggestions(colors: Colors) {
    // This one color tints the arrow, the sample words and the tools icon alike.
    val suggestionColor = Color(colors.get(ColorType.SUGGESTION_AUTO_CORRECT))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(31.dp)
            .background(Color(colors.get(ColorType.STRIP_BACKGROUND)))
            .padding(horizontal = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The left-arrow drawable is rotated 180 degrees. The padding sits inside the circular
        // background, so the 22 dp circle holds a 14 dp glyph.
        Icon(
            painter = painterResource(R.drawable.ic_arrow_left_rounded),
            contentDescription = null,
            modifier = Modifier
                .size(22.dp)
                .background(
                    Color(colors.get(ColorType.TOOL_BAR_EXPAND_KEY_BACKGROUND)),
                    CircleShape,
                )
                .padding(4.dp)
                .rotate(180f),
            tint = suggestionColor,
        )
        // Three fixed sample words each take weight 1, so they share the width left between the
        // two icons equally, each on a single line.
        listOf("Salom", "Rahmat", "Yaxshi").forEach { text ->
            Text(
                text,
                modifier = Modifier.weight(1f),
                color = suggestionColor,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // A trailing tools icon closes the strip, sized 20 dp with no circle behind it.
        Icon(
            painter = painterResource(R.drawable.ic_ravon_tools),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = suggestionColor,
        )
    }
}
