/*
 * The app's one preference store, shared by the service, its settings and the Ravon parts.
 */
package helium314.keyboard.latin.utils

import android.content.Context
import android.content.SharedPreferences

fun Context.prefs(): SharedPreferences =
    applicationContext.getSharedPreferences(applicationContext.packageName + "_preferences", Context.MODE_PRIVATE)

@JvmName("prefsOf")
fun prefs(context: Context): SharedPreferences = context.prefs()
