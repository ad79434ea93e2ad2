/*
 * Knows the keyboard's subtypes, read from res/xml/method.xml, and which one is in use. The choice
 * is kept in the preferences, so the service, settings and previews agree on it.
 */
package helium314.keyboard.latin

import android.content.Context
import android.content.res.XmlResourceParser
import helium314.keyboard.latin.utils.prefs
import java.util.Locale

class RichInputMethodManager private constructor() {
    private var context: Context? = null
    private var subtypes: List<RichInputMethodSubtype> = emptyList()

    val allSubtypes: List<RichInputMethodSubtype> get() = subtypes

    /** The subtype in use; before init, the old Latin layout. */
    val currentSubtype: RichInputMethodSubtype
        get() {
            val name = context?.prefs()?.getString(PREF_SUBTYPE, null)
            return subtypes.firstOrNull { it.mainLayoutName == name } ?: subtypes.firstOrNull() ?: FALLBACK
        }

    fun setCurrentSubtype(subtype: RichInputMethodSubtype) {
        context?.prefs()?.edit()?.putString(PREF_SUBTYPE, subtype.mainLayoutName)?.apply()
    }

    /** Moves to the next subtype in the order method.xml lists them, wrapping around. */
    fun switchToNextSubtype(): RichInputMethodSubtype {
        val next = subtypes[(subtypes.indexOf(currentSubtype) + 1) % subtypes.size]
        setCurrentSubtype(next)
        return next
    }

    private fun load(context: Context) {
        val app = context.applicationContext
        this.context = app
        val parser = app.resources.getXml(R.xml.method)
        val list = ArrayList<RichInputMethodSubtype>()
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            if (parser.eventType != XmlResourceParser.START_TAG || parser.name != "subtype") continue
            val tag = parser.getAttributeValue(ANDROID, "languageTag")
                ?: parser.getAttributeValue(ANDROID, "imeSubtypeLocale").replace('_', '-')
            val label = parser.getAttributeResourceValue(ANDROID, "label", 0)
            list += RichInputMethodSubtype(
                Locale.forLanguageTag(tag),
                parser.getAttributeValue(ANDROID, "imeSubtypeExtraValue").orEmpty(),
                if (label != 0) app.getString(label) else tag
            )
        }
        parser.close()
        subtypes = list
    }

    companion object {
        private const val ANDROID = "http://schemas.android.com/apk/res/android"
        private const val PREF_SUBTYPE = "ravon_current_layout"
        private val FALLBACK = RichInputMethodSubtype(Locale.forLanguageTag("uz"), "KeyboardLayoutSet=uzbek", "O‘zbekcha")
        private val instance = RichInputMethodManager()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun init(context: Context) {
            if (instance.context !== context.applicationContext) instance.load(context)
        }
    }
}
