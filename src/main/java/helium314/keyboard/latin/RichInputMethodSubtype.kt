package helium314.keyboard.latin

import helium314.keyboard.latin.utils.LayoutType
import java.util.Locale

/**
 * One keyboard subtype as res/xml/method.xml declares it: its locale, its layouts (the main one
 * named by "KeyboardLayoutSet=") and the name the space bar shows.
 */
class RichInputMethodSubtype(
    val locale: Locale,
    val extraValues: String,
    val middleDisplayName: String,
) {
    val layouts: Map<LayoutType, String> = extraValues.split(',').mapNotNull { value ->
        val (key, name) = value.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
        when (key) {
            "KeyboardLayoutSet" -> LayoutType.MAIN to name
            else -> LayoutType.entries.firstOrNull { "layout_" + it.name.lowercase() == key }?.let { it to name }
        }
    }.toMap()
    val mainLayoutName: String get() = layouts[LayoutType.MAIN] ?: LayoutType.MAIN.default

    override fun toString() = mainLayoutName
}
