/*
 * Holds one shared instance of each small composable lambda used by the gesture data screen. They
 * include a dictionary label, a prompt to switch keyboards, back, next and switcher icons,
 * "active" labels, and share, link and delete icons. There is also a preview that shows
 * GestureDataScreen inside a Surface. Each val is created once with the object and passed wherever
 * a content slot is needed.
 */
package helium314.keyboard.settings.screens.gesturedata

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import helium314.keyboard.compat.locale
import helium314.keyboard.latin.R
import helium314.keyboard.settings.NextScreenIcon

internal object GestureDataScreenParts {
    /**
     * The dictionary's locale gives a display name in the current configuration's locale. The
     * internal summary is added in parentheses only when internal is true. If the dictionary or
     * its locale is null, the load-error string is shown and the suffix is dropped.
     */
    val dictionaryLabel: @Composable (DictWithInfo?) -> Unit = { dictionary: DictWithInfo? ->
        val displayName = dictionary?.locale?.getDisplayName(LocalConfiguration.current.locale())
        val internal = if (dictionary != null && dictionary.internal)
            " (" + stringResource(R.string.internal_dictionary_summary) + ")" else ""
        val text = if (displayName != null) displayName + internal
        else stringResource(R.string.dictionary_load_error)
        Text(text = text)
    }

    /**
     * The RowScope receiver lets this fill row-shaped slots such as button content. The keyboard's
     * own name is inserted into the prompt text.
     */
    val switchKeyboardPrompt: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.gesture_data_please_switch_keyboard, stringResource(R.string.english_ime_name)))
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back),
            contentDescription = stringResource(R.string.spoken_description_action_previous)
        )
    }

    val backgroundGatheringSettings: @Composable () -> Unit = {
        BackgroundGatheringSettings()
    }

    val nextScreenIcon: @Composable () -> Unit = {
        NextScreenIcon()
    }

    val nextLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.gesture_data_next))
    }

    /**
     * This reuses the next label as its content description, so screen readers say the same words
     * as the text button.
     */
    val switcherIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_ime_switcher),
            contentDescription = stringResource(R.string.gesture_data_next)
        )
    }

    /**
     * This lambda and the next one show identical text, but each is a separate instance.
     */
    val activeLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.gesture_data_active))
    }

    val activeLabelCopy: @Composable () -> Unit = {
        Text(text = stringResource(R.string.gesture_data_active))
    }

    /**
     * A no-op onClickBack means pressing back does nothing here.
     */
    private val previewScreen: @Composable () -> Unit = {
        GestureDataScreen(onClickBack = {})
    }

    /**
     * Surface supplies the background and content colors around the screen.
     */
    private val preview: @Composable () -> Unit = {
        Surface(content = previewScreen)
    }

    /**
     * The share and link icons use fixed literal descriptions, while delete uses a string
     * resource; all three are sized 30dp.
     */
    val shareIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_share),
            contentDescription = "share",
            modifier = Modifier.size(30.dp)
        )
    }

    val linksIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_link),
            contentDescription = "links",
            modifier = Modifier.size(30.dp)
        )
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_bin_rounded),
            contentDescription = stringResource(R.string.delete),
            modifier = Modifier.size(30.dp)
        )
    }
}
