/*
 * Fetches a release manifest over HTTP, checks every field strictly and builds a Release, which
 * can be written back to the same JSON shape for caching. check hands the transport's body to
 * parse. The transport can be swapped, so a test can supply a string instead of making a network
 * call. json() writes exactly the keys parse reads, so any Release that parse produced parses back
 * to an equal one. The 64 KiB limit is enforced while getManifest reads, and again in parse for
 * any transport.
 */
package helium314.keyboard.latin.ravon

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class RavonUpdateClient(
    private val transport: (String) -> String = ::getManifest,
) {
    fun check(): Release = parse(transport("https://updates.example/releases.json"))

    data class Release(
        val code: Int,
        val name: String,
        val notes: List<String>,
        val apkUrl: String,
        val sha256: String,
        val minSdk: Int,
    ) {
        // The comparison is strict, so an equal code is not an update: code 42 against current 42
        // gives false.
        fun newerThan(current: Int): Boolean = code > current

        // The schema is fixed at 1, so the string that RavonUpdateSettings.remember stores passes
        // parse when cached reads it back.
        fun json(): String = JSONObject()
            .put("schema", 1)
            .put("versionCode", code)
            .put("versionName", name)
            .put("notes", JSONArray(notes))
            .put("apkUrl", apkUrl)
            .put("apkSha256", sha256)
            .put("minSdk", minSdk)
            .toString()
    }

    companion object {
        fun parse(body: String): Release {
            // The length is checked before JSON parsing, so an oversized body (more than 65536
            // chars) is rejected without building the object tree.
            require(body.length <= 64 * 1024)
            val json = JSONObject(body)
            // JSONObject.get throws for a missing key, so any absent field fails at this line or
            // further down; the equality only holds for an integer 1.
            require(json.get("schema") == 1)
            // The safe cast rejects strings and numbers too large for Int, and takeIf rejects 0
            // and negatives; each rejection throws the same message that require would.
            val code = (json.get("versionCode") as? Int)?.takeIf { it > 0 }
                ?: throw IllegalArgumentException("Failed requirement.")
            val name = (json.get("versionName") as? String)
                ?.takeIf { Regex("[A-Za-z0-9.+_-]{1,60}").matches(it) }
                ?: throw IllegalArgumentException("Failed requirement.")
            val minSdk = (json.get("minSdk") as? Int)
                ?.takeIf { it in 21..100 } ?: throw IllegalArgumentException("Failed requirement.")
            val apkUrl = (json.get("apkUrl") as? String)
                ?.takeIf {
                    // matches must cover the whole string, so a link with a query suffix or on
                    // another host fails; only an https link to a Ravon-*.apk under the downloads
                    // path passes.
                    Regex("""https://updates\.example/downloads/Ravon-[A-Za-z0-9._-]+\.apk""")
                        .matches(it)
                } ?: throw IllegalArgumentException("Failed requirement.")
            // Exactly 64 lowercase hex characters are required, so an uppercase digest is
            // rejected.
            val sha256 = (json.get("apkSha256") as? String)
                ?.takeIf { Regex("[a-f0-9]{64}").matches(it) }
                ?: throw IllegalArgumentException("Failed requirement.")
            val notesJson = json.getJSONArray("notes")
            // getJSONArray throws if notes is absent or not an array; the array must hold between
            // 1 and 20 entries, and each entry must be a non-blank string of at most 400 chars.
            require(notesJson.length() in 1..20)
            val notes = (0 until notesJson.length()).map {
                notesJson.get(it) as? String ?: throw IllegalArgumentException("Failed requirement.")
            }.onEach { require(it.isNotBlank() && it.length <= 400) }
            return Release(code, name, notes, apkUrl, sha256, minSdk)
        }

        internal fun getManifest(url: String): String {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                // Redirects are not followed, so a 3xx reply counts as a non-200 response and
                // throws.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (connection.responseCode != 200) throw IOException("Yangilanish serveriga ulanib bo‘lmadi")
                return connection.inputStream.bufferedReader().use { reader ->
                    buildString {
                        val buffer = CharArray(2048)
                        while (true) {
                            val read = reader.read(buffer)
                            if (read < 0) break
                            // The check runs before append: with 64,000 chars held, a further
                            // 2,048-char read makes 66,048, which exceeds 65,536 and throws.
                            if (length + read > 64 * 1024) throw IOException("Yangilanish javobi juda katta")
                            append(buffer, 0, read)
                        }
                    }
                }
            } finally {
                // This runs after success and after every exception thrown inside the try.
                connection.disconnect()
            }
        }
    }
}
