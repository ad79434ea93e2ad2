/*
 * Locale helpers: a context resolved in another locale, and the secondary locales a subtype names.
 */
package helium314.keyboard.latin.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Runs [block] with a context whose resources are in [locale]. */
fun <T> Context.runInLocale(locale: Locale, block: (Context) -> T): T {
    val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
    return block(createConfigurationContext(configuration))
}

/**
 * The subtype's extra values are comma-separated; the one starting with "secondary_locales=" lists
 * language tags separated by ';'.
 */
fun getSecondaryLocales(extraValues: String): List<Locale> =
    extraValues.split(',').firstOrNull { it.startsWith("secondary_locales=") }
        ?.substringAfter('=')?.split(';')?.filter { it.isNotBlank() }
        ?.map { Locale.forLanguageTag(it) }.orEmpty()
