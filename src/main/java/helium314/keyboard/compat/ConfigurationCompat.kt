/*
 * The configuration's primary locale, read the same way on every API level.
 */
package helium314.keyboard.compat

import android.content.res.Configuration
import android.os.Build
import java.util.Locale

@Suppress("DEPRECATION")
fun Configuration.locale(): Locale =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locales[0] else locale
