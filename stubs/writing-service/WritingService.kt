// Stand-in for the writing service https://writing-api.example/v1/transform that RavonOnlineClient posts to: takes
// {text, action rewrite|translate, style | source/target} with "Authorization: Bearer <code>" and answers {text}.
// rewrite tidies the text (spaces, capitals, final stop) and applies the style; translate goes word by word through
// words.tsv next to this file. Errors: 405 not POST, 401 no code of 24+ characters, 400 bad body, 429 once the
// day's shared limit (-Dstubs.writing.limit, 50 by default, as the tools screen tells) is used up.
package stubs

import org.json.JSONObject
import java.io.File

object WritingService {
    private val languages = listOf("uz", "en", "ru")
    private val table: List<List<String>> by lazy {
        File("stubs/writing-service/words.tsv").readLines().filterNot { it.startsWith("#") || it.isBlank() }.map { it.split('\t') }
    }
    private var served = 0

    fun start() = StubHttps.route("/v1/transform") { ex ->
        val (code, body) = answer(ex.requestMethod, ex.requestHeaders.getFirst("Authorization"), ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, message: String) = code to JSONObject().put("error", message).toString()

    @Synchronized
    private fun answer(method: String, authorization: String?, body: String): Pair<Int, String> {
        if (method != "POST") return error(405, "POST only")
        if (authorization?.removePrefix("Bearer ")?.takeIf { it != authorization }.orEmpty().trim().length < 24) return error(401, "bad code")
        val request = runCatching { JSONObject(body) }.getOrNull() ?: return error(400, "not JSON")
        val text = request.optString("text").takeIf { it.isNotBlank() } ?: return error(400, "no text")
        val result = when (request.optString("action")) {
            "rewrite" -> rewrite(text, request.optString("style").takeIf { it in setOf("shorter", "formal", "polite") } ?: return error(400, "bad style"))
            "translate" -> {
                val source = languages.indexOf(request.optString("source"))
                val target = languages.indexOf(request.optString("target"))
                if (source < 0 || target < 0 || source == target) return error(400, "bad languages")
                translate(text, source, target)
            }
            else -> return error(400, "bad action")
        }
        if (++served > (System.getProperty("stubs.writing.limit")?.toIntOrNull() ?: 50)) return error(429, "limit")
        return 200 to JSONObject().put("text", result).toString()
    }

    private fun tidy(text: String): String {
        val spaced = text.trim().replace(Regex("\\s+"), " ").replace(Regex(" ([,.!?])"), "$1")
        val capitalised = Regex("(^|[.!?] )(\\p{L})").replace(spaced) { it.groupValues[1] + it.groupValues[2].uppercase() }
        return if (capitalised.last() in ".!?") capitalised else "$capitalised."
    }

    private fun rewrite(text: String, style: String): String {
        val tidy = tidy(text)
        return when (style) {
            // the first sentence only
            "shorter" -> Regex("^.*?[.!?](?= |$)").find(tidy)?.value ?: tidy
            // the familiar "sen" forms become "siz"
            "formal" -> tidy.replace(Regex("\\b([Ss])en\\b")) { it.groupValues[1] + "iz" }
            else -> if (tidy.startsWith("Iltimos")) tidy else "Iltimos, " + tidy.replaceFirstChar { it.lowercase() }
        }
    }

    private fun translate(text: String, source: Int, target: Int): String =
        Regex("\\p{L}[\\p{L}ʻʼ‘’']*").replace(text) { match ->
            val word = match.value
            val found = table.firstOrNull { it[source].equals(word, ignoreCase = true) }?.get(target) ?: return@replace word
            if (word.first().isUpperCase()) found.replaceFirstChar { it.uppercase() } else found
        }
}
