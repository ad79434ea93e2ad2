/*
 * Keeps one calibration store, a per-keyboard cache of letter-key geometry and at most one capture
 * session, and uses them to shift touch coordinates. initialize must run before store() or
 * openSession. onKeyboard and capture compute the geometry and bind it to the open session.
 * onEditor decides whether that session may act. adjust first uses the session's preview profile
 * and otherwise the stored profile for the same geometry id.
 */
package helium314.keyboard.latin.ravon.calibration

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.text.InputType
import android.view.inputmethod.EditorInfo
import helium314.keyboard.keyboard.Keyboard
import helium314.keyboard.keyboard.PointerTracker
import helium314.keyboard.latin.ravon.UzbekTransliterator
import helium314.keyboard.latin.settings.Settings
import java.security.MessageDigest
import java.util.WeakHashMap
import kotlin.math.roundToInt

// Process-wide calibration state: captures touches during a session and shifts touches
// by a stored or previewed profile.
object RavonCalibration {
    // Application context only.
    private var app: Context? = null
    /**
     * Stays null when constructing the store throws; store() then fails its requireNotNull check.
     */
    private var currentStore: CalibrationStore? = null
    /**
     * A null result is cached, but the lookup in geometry cannot tell it from a missing entry, so
     * such keyboards are recomputed on each call.
     */
    private val geometries = WeakHashMap<Keyboard, CalibrationGeometry?>()
    private var session: CalibrationSession? = null
    private var editorActive = false
    // Last keyboard with a usable geometry; kept when a later keyboard has none.
    private var lastGeometry: CalibrationGeometry? = null

    @JvmStatic @Synchronized fun initialize(context: Context) {
        // Skips rebuilding only when the context is the same and a store exists, so a failed store
        // is retried on the next call.
        if (app == context.applicationContext && currentStore != null) return
        app = context.applicationContext
        currentStore = runCatching { CalibrationStore(context) }.getOrNull()
    }

    @Synchronized fun geometry(keyboard: Keyboard): CalibrationGeometry? {
        geometries[keyboard]?.let { return it }
        val computed = computeGeometry(keyboard)
        geometries[keyboard] = computed
        return computed
    }

    private fun computeGeometry(keyboard: Keyboard): CalibrationGeometry? {
        val layout = keyboard.mId.subtype.mainLayoutName
        val script = UzbekTransliterator.scriptForLayout(layout)
        val ordinaryAlphabet = keyboard.mId.element.isAlphabet &&
            script != null && script != UzbekTransliterator.Script.CYRILLIC
        // Non-alphabet elements, layouts with no known script and Cyrillic layouts get no
        // geometry.
        if (!ordinaryAlphabet) return null
        // Letter keys (or code -902) whose short label holds a letter and only letters or apostrophe marks.
        val raw = keyboard.sortedKeys.filter { key ->
            val label = key.label.orEmpty()
            ((key.code > 0 && Character.isLetter(key.code)) || key.code == -902) &&
                label.length in 1..3 && label.any(Character::isLetter) &&
                label.all { it.isLetter() || it in "ʻʼ'‘’`" }
        }
        val rowCenters = raw.map { it.y }.distinct().sorted()
        // Needs at least 20 matching keys on exactly three distinct y values. The row index is the
        // key's position among the sorted values, so keys at y 0, 60 and 120 get rows 0, 1 and 2.
        if (raw.size < 20 || rowCenters.size != 3) return null
        val keys = raw.map { key ->
            val box = key.hitBox
            // Positive codes are lowercased so shifted and unshifted keys share codes; codes such
            // as -902 keep their value.
            val code = if (key.code <= 0) key.code else Character.toLowerCase(key.code)
            CalibrationKey(
                code, rowCenters.indexOf(key.y), (key.x + key.width / 2f), (key.y + key.height / 2f),
                key.width.toFloat(), key.height.toFloat(), box.left, box.top, box.right, box.bottom,
                key.label.orEmpty().lowercase())
        }
        val orientation = Settings.getValues()?.mDisplayOrientation ?: Configuration.ORIENTATION_PORTRAIT
        val source = buildString {
            append(layout).append('|').append(orientation).append('|').append(keyboard.mOccupiedWidth)
                .append('|').append(keyboard.mOccupiedHeight).append('|')
            append(keys.sortedWith(compareBy<CalibrationKey> { it.row }.thenBy { it.x })
                .joinToString { "${it.label}:${it.left}:${it.top}:${it.right}:${it.bottom}" })
        }.toByteArray()
        // The id is the 64-character hex SHA-256 of layout, orientation, occupied size and the
        // row-then-x ordered labels and hit boxes. A change to any of these gives a new id, so a
        // profile saved for one geometry does not apply to another.
        val id = MessageDigest.getInstance("SHA-256").digest(source)
            .joinToString("") { "%02x".format(it) }
        return CalibrationGeometry(id, layout, orientation, keys)
    }

    fun store(): CalibrationStore = requireNotNull(currentStore)

    fun openSession(changed: () -> Unit): CalibrationSession {
        // Only one session exists at a time; a previous one is cancelled.
        session?.cancel()
        return CalibrationSession(store(), changed).also {
            session = it; it.editorActive = editorActive
            // Binding the last usable geometry lets capture start before the next keyboard change.
            lastGeometry?.let(it::bind)
        }
    }

    fun closeSession(value: CalibrationSession) {
        // A session that is no longer current is ignored.
        if (session === value) { session = null; value.editorActive = false; value.cancel() }
    }

    @JvmStatic fun onEditor(info: EditorInfo?) {
        // The editor qualifies only when it comes from this app's package, has the exact private
        // option and the no-personalized-learning flag, and is a non-password text field.
        val candidate = info != null && info.packageName == app?.packageName &&
            info.privateImeOptions == "ravon.calibration.v1" &&
            (info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0 &&
            (info.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
            (info.inputType and InputType.TYPE_MASK_VARIATION) !in intArrayOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            )
        editorActive = candidate; session?.let { it.editorActive = candidate; it.changed() }
    }

    @JvmStatic fun onKeyboard(keyboard: Keyboard) {
        // A keyboard without geometry leaves both lastGeometry and the session binding unchanged.
        geometry(keyboard)?.also { lastGeometry = it }?.let { session?.bind(it) }
    }

    @JvmStatic fun capture(keyboard: Keyboard, code: Int, x: Int, y: Int, repeat: Boolean): Boolean {
        val active = session ?: return false
        val geometry = geometry(keyboard) ?: return false
        active.bind(geometry); return active.capture(code, x, y, repeat)
    }

    // Negative coordinates, locked devices and gestures in progress are left untouched.
    @JvmStatic fun adjust(keyboard: Keyboard?, x: Int, y: Int): Point {
        if (keyboard == null || x < 0 || y < 0 || keyboard.mId.deviceLocked || PointerTracker.isGestureInProgress()) return Point(x, y)
        val geometry = geometry(keyboard) ?: return Point(x, y)
        // The session affects adjustment only while its editor is active and its bound geometry
        // has the same id.
        val activeDraft = session?.takeIf { it.editorActive && it.geometry?.id == geometry.id }
        // Raw touches are kept while training.
        if (activeDraft?.stage == CalibrationSession.Stage.TRAINING) return Point(x, y)
        val profile = when {
            activeDraft?.stage == CalibrationSession.Stage.PREVIEW -> activeDraft.preview(geometry.id)
            currentStore?.enabled == true -> currentStore?.get(geometry.id)
            else -> null
        } ?: return Point(x, y)
        val key = geometry.keys.firstOrNull { it.contains(x, y) } ?: return Point(x, y)
        // Offsets are in key units, so dx 0.1 on a 100-pixel-wide key moves x by 10 pixels to the
        // left.
        val offset = profile.offsets.find { it.row == key.row } ?: return Point(x, y)
        // Keep a translation only when the corrected coordinate still lands on some key.
        val corrected = Point(
            (x - offset.dx * key.width).roundToInt(), (y - offset.dy * key.height).roundToInt())
        // The result must still fall inside some key's bounds; otherwise the raw point is
        // returned.
        return if (geometry.keys.any { it.contains(corrected.x, corrected.y) }) corrected else Point(x, y)
    }
}
