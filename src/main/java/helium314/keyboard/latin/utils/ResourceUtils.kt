/*
 * Derives sizes and contexts from the device's resources: night mode, the keyboard's default width
 * and height, dp to pixel conversion, and a dialog-themed context. The height combines display
 * metrics with the orientation and height scale held in SettingsValues.
 */
package helium314.keyboard.latin.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.TypedValue
import android.view.ContextThemeWrapper
import helium314.keyboard.latin.settings.SettingsValues
import kotlin.math.roundToInt

object ResourceUtils {
    /**
     * Only UI_MODE_NIGHT_YES counts; NO and UNDEFINED both give false.
     */
    @JvmStatic
    fun isNight(resources: Resources): Boolean =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * The default width is the full display width in pixels.
     */
    @JvmStatic
    fun getDefaultKeyboardWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** A third of the display's height in portrait, half in landscape, scaled by the user's height scale. */
    @JvmStatic
    fun getKeyboardHeight(resources: Resources, settings: SettingsValues): Int {
        val metrics = resources.displayMetrics
        val landscape = settings.mDisplayOrientation == Configuration.ORIENTATION_LANDSCAPE
        // The orientation comes from the settings snapshot, not from the current metrics. A 2000
        // px tall portrait display gives a base of 660 px.
        val base = metrics.heightPixels * (if (landscape) 0.5f else 0.33f)
        // With a scale of 1.2, the 660 px base becomes 792 px.
        return (base * settings.mHeightScale).roundToInt()
    }
}

/**
 * The converted value is rounded to the nearest pixel. 10 dp at density 2.75 gives 27.5, which
 * rounds to 28.
 */
fun Int.dpToPx(resources: Resources): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), resources.displayMetrics).roundToInt()

fun getPlatformDialogThemeContext(context: Context): Context =
    ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
