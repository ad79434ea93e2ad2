/*
 * Keeps calibration profiles, keyed by geometry id, as one JSON array in private
 * SharedPreferences, along with an enabled flag. The profiles are read once at construction into a
 * map held in a volatile field, so get reads it without locking. save and remove are synchronized;
 * each builds a new map, swaps it in, then rewrites the whole array through an asynchronous
 * apply().
 */
package helium314.keyboard.latin.ravon.calibration

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class CalibrationStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ravon_calibration", Context.MODE_PRIVATE)
    @Volatile private var profiles = read()
    @Volatile private var active = prefs.getBoolean("enabled", true)
    var enabled: Boolean
        get() = active
        set(value) { active = value; prefs.edit().putBoolean("enabled", value).apply() }
    fun get(geometry: String) = profiles[geometry]
    @Synchronized
    fun save(profile: CalibrationProfile) {
        // An invalid profile throws IllegalArgumentException before any state changes.
        require(profile.valid()) { "Kalibrovka natijasi yaroqsiz" }
        // keep only the 8 most recently created profiles
        profiles = (profiles + (profile.geometry to profile)).values.sortedBy { it.created }.takeLast(8).associateBy { it.geometry }
        persist()
    }
    /**
     * Removing an unknown id still rewrites the stored array.
     */
    @Synchronized fun remove(geometry: String) { profiles = profiles - geometry; persist() }
    private fun persist() {
        val array = JSONArray()
        // Each row is stored as [row, dx, dy], with dx and dy widened to double to match the
        // getDouble reads.
        profiles.values.forEach { array.put(JSONObject().put("id", it.geometry).put("samples", it.samples).put("created", it.created).put("rows", JSONArray().apply {
            it.offsets.forEach { offset -> put(JSONArray().put(offset.row).put(offset.dx.toDouble()).put(offset.dy.toDouble())) }
        })) }
        prefs.edit().putString("profiles_v1", array.toString()).apply()
    }
    // invalid or unreadable entries are skipped; a corrupt list yields no profiles
    private fun read() = runCatching {
        val array = JSONArray(prefs.getString("profiles_v1", "[]"))
        (0 until minOf(array.length(), 8)).mapNotNull { index ->
            runCatching {
                val entry = array.getJSONObject(index)
                val rows = entry.getJSONArray("rows")
                // A profile must have 1 to 5 rows, or the entry is skipped.
                require(rows.length() in 1..5)
                CalibrationProfile(entry.getString("id"), (0 until rows.length()).map { CalibrationOffset(rows.getJSONArray(it).getInt(0), rows.getJSONArray(it).getDouble(1).toFloat(), rows.getJSONArray(it).getDouble(2).toFloat()) }, entry.getInt("samples"), entry.getLong("created")).takeIf { it.valid() }
            }.getOrNull()
        }.associateBy { it.geometry }
    }.getOrDefault(emptyMap())
}
