/*
 * Builds a quick settings panel with a height slider, number-row and vibration switches, two
 * typing switches and two mixed-language suggestion switches, then a hint and a save button. Every
 * control starts from the preference value read once while the view is built. Nothing is stored
 * while the user edits. The save button compares each control with its starting value and writes
 * only the ones that differ in a single edit, then calls onApply. The height preference key
 * depends on the current orientation and folded state, so a save changes only the height for the
 * current layout.
 */
package helium314.keyboard.latin

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.settings.createPrefKeyForBooleanSettings
import helium314.keyboard.latin.settings.findIndexOfDefaultSetting
import helium314.keyboard.latin.utils.FoldableUtils
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.latin.utils.runInLocale
import java.util.Locale
import kotlin.math.roundToInt

class RavonQuickSettingsView(
    context: Context,
    onApply: () -> Unit
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        val dp = resources.displayMetrics.density
        setPadding((18 * dp).toInt(), (8 * dp).toInt(), (18 * dp).toInt(), (12 * dp).toInt())
        val ink = ContextCompat.getColor(context, R.color.ravon_ink)
        val prefs = context.prefs()
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val folded = FoldableUtils.isFolded()
        // The key is built from the landscape and folded flags through findIndexOfDefaultSetting.
        // Because of this, the slider reads and writes the scale for the current device posture
        // only.
        val pref = createPrefKeyForBooleanSettings(
            "keyboard_height_scale",
            findIndexOfDefaultSetting(landscape, folded),
            2
        )
        val minPercent = 30
        val maxPercent = 150
        // The stored scale is a fraction, so it is turned into a percent and clamped to 30..150.
        // For example, 1.234 becomes 123 and 2.0 becomes 150.
        val initial = (Settings.readHeightScale(prefs, landscape, folded) * 100)
            .roundToInt()
            .coerceIn(minPercent, maxPercent)
        val initialNumbers = prefs.getBoolean("show_number_row", true)
        val initialVibration = prefs.getBoolean("vibrate_on", false)

        val heightLabel = TextView(context).apply {
            setTextColor(ink)
            textSize = 16f
        }
        // Progress is an offset from minPercent, so progress 70 shows 100%.
        fun updateHeight(progress: Int) {
            val prefix = if (landscape) "Yotiq" else "Tik"
            heightLabel.text = "$prefix balandlik: ${progress + minPercent}%"
        }
        addView(heightLabel)
        val heightSeek = SeekBar(context).apply {
            tag = "ravon_quick_height"
            // A range of 0..120 maps onto 30..150 percent.
            max = maxPercent - minPercent
            progress = initial - minPercent
            contentDescription = "Klaviatura balandligi"
            progressTintList = ColorStateList.valueOf(ink)
            thumbTintList = ColorStateList.valueOf(ink)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // This only updates the label text. The value is stored only when the save button
                // is pressed.
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) =
                    updateHeight(progress)
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }
        // Progress was set before the listener was attached, so the label has to be filled in by
        // hand here.
        updateHeight(heightSeek.progress)
        addView(heightSeek)
        val numberRow = Switch(context).apply {
            tag = "ravon_quick_numbers"
            text = "Harflar ustida raqamlar qatori"
            setTextColor(ink)
            isChecked = initialNumbers
        }
        val vibration = Switch(context).apply {
            tag = "ravon_quick_vibration"
            text = "Bosganda vibratsiya"
            setTextColor(ink)
            isChecked = initialVibration
        }
        // Each entry: preference key, its switch and the value it started with
        val languageSwitches = listOf(
            "ravon_latin_typing" to R.string.ravon_latin_typing_title,
            "ravon_cyrillic_typing" to R.string.ravon_cyrillic_typing_title
        ).map { (key, titleRes) ->
            val value = prefs.getBoolean(key, false)
            val control = Switch(context).apply {
                tag = key
                // The title is resolved in the Uzbek locale whatever the device locale is.
                text = context.runInLocale(Locale.forLanguageTag("uz")) { it.getString(titleRes) }
                setTextColor(ink)
                isChecked = value
            }
            Triple(key, control, value)
        }
        addView(numberRow)
        addView(vibration)
        // The order of addView calls sets the display order, so the typing switches appear after
        // the number-row and vibration switches even though they were created earlier.
        languageSwitches.forEach { addView(it.second) }
        addView(TextView(context).apply {
            text = "O‘zbekcha yozishda qo‘shimcha tavsiyalar"
            textSize = 14f
            setTextColor(ink)
            setPadding(0, (12 * dp).toInt(), 0, 0)
        })
        // Unlike the typing switches, these are added inside map, so they appear right below the
        // heading text added just before.
        val mixed = listOf(
            "ravon_mixed_english" to "Inglizcha",
            "ravon_mixed_russian" to "Ruscha"
        ).map { (key, label) ->
            val value = prefs.getBoolean(key, false)
            val control = Switch(context).apply {
                tag = key
                text = label
                setTextColor(ink)
                isChecked = value
            }
            addView(control)
            Triple(key, control, value)
        }
        addView(TextView(context).apply {
            text = "Balandlik o‘zgarsa, yangi o‘lchamda kalibrovkani qayta bajaring."
            setTextColor(ink)
            textSize = 13f
            setPadding(0, 12, 0, 12)
        })
        addView(Button(context).apply {
            tag = "ravon_quick_save"
            text = "Saqlash"
            isAllCaps = false
            setTextColor(ink)
            backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ravon_secondary))
            setOnClickListener {
                // Progress is turned back into a percent and then into a fraction, so 115 is
                // stored as 1.15.
                val nextHeight = heightSeek.progress + minPercent
                prefs.edit().apply {
                    // Unchanged values are skipped. A stored scale outside 30..150 clamped to 150
                    // stays as stored unless the slider is moved.
                    if (nextHeight != initial) putFloat(pref, nextHeight / 100f)
                    if (numberRow.isChecked != initialNumbers) {
                        putBoolean("show_number_row", numberRow.isChecked)
                    }
                    if (vibration.isChecked != initialVibration) {
                        putBoolean("vibrate_on", vibration.isChecked)
                    }
                    (languageSwitches + mixed).forEach { (key, control, initialValue) ->
                        if (control.isChecked != initialValue) {
                            putBoolean(key, control.isChecked)
                        }
                    }
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background.
                    apply()
                }
                // onApply runs on every tap, even when nothing changed and no key was written.
                onApply()
            }
        })
    }
}
