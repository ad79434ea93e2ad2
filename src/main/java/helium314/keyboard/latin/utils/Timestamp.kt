/*
 * Formats the current time with a date pattern read from preferences, using the locale from the
 * current settings, and can check whether a candidate pattern is accepted.
 */
package helium314.keyboard.latin.utils

import android.content.Context
import helium314.keyboard.latin.settings.Settings
import java.text.SimpleDateFormat
import java.util.Calendar

fun getTimestamp(context: Context): String {
    return getTimestampFormatter(context)
        .format(Calendar.getInstance().time)
}

fun getTimestampFormatter(context: Context): SimpleDateFormat {
    val timestampFormat = prefs(context).getString(
        "timestamp_format",
        "yyyy-MM-dd HH:mm:ss"
    )
    // an invalid stored pattern falls back to the default one
    return runCatching {
        SimpleDateFormat(timestampFormat, Settings.getValues().mLocale)
    }.getOrNull() ?: SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss",
        Settings.getValues().mLocale
    )
}

/**
 * True when building a SimpleDateFormat from the pattern does not throw, the same test
 * getTimestampFormatter uses to decide whether to fall back.
 */
fun checkTimestampFormat(format: String): Boolean {
    return runCatching {
        SimpleDateFormat(
            format,
            Settings.getValues().mLocale
        )
    }.isSuccess
}
