/*
 * Sends text to a remote writing service for rewriting or translation and returns the text the
 * service sends back. transform reads the enable flag and access code from preferences, checks the
 * input, builds a JSON request and hands it to the transport. The transport defaults to post and
 * can be replaced through the constructor. post makes one HTTPS POST with a size-capped read and
 * returns the status and body. transform then turns a non-200 status into an IOException and
 * checks the returned text.
 */
package helium314.keyboard.latin.ravon

import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RavonOnlineClient(
    private val transport: (String, String, String) -> HttpResult = Companion::post
) {
    data class HttpResult(val status: Int, val body: String)

    /**
     * Failures surface as exceptions: IllegalStateException from check, IllegalArgumentException
     * from require, and IOException for a non-200 status. With the defaults, a translate call goes
     * from uz to en.
     */
    fun transform(
        prefs: SharedPreferences,
        text: String,
        action: String,
        target: String = "en",
        style: String = "polite",
        source: String = "uz"
    ): String {
        check(prefs.getBoolean("ravon_online_enabled", false)) {
            "Tarjima va AI sozlamalarini avval yoqing."
        }
        val code = prefs.getString("ravon_online_code", "").orEmpty()
        check(code.length >= 24) { "Beta ulanish kodi kerak." }
        require(text.isNotBlank() && text.length <= 1000 && '\u0000' !in text) {
            "1–1000 belgilik matnni tanlang."
        }
        // Uzbek input and all rewrites are sent in the legacy Latin spelling.
        val input = if (action == "rewrite" || source == "uz") {
            UzbekTransliterator.convert(text, UzbekTransliterator.Script.LEGACY_LATIN)
        } else {
            text
        }
        val body = JSONObject().put("text", input).put("action", action)
        when (action) {
            "rewrite" -> {
                require(style in setOf("shorter", "formal", "polite"))
                body.put("style", style)
            }
            "translate" -> {
                require(source in setOf("uz", "en", "ru") && target in setOf("uz", "en", "ru") && source != target)
                body.put("source", source).put("target", target)
            }
            else -> throw IllegalArgumentException("Noma’lum amal")
        }
        val response = transport(
            "https://writing-api.example/v1/transform",
            "Bearer $code",
            body.toString()
        )
        if (response.status != 200) {
            // 401, 429 and 400 each get their own message, and every other non-200 status shares
            // one.
            val message = when (response.status) {
                401 -> "Beta ulanish kodi noto‘g‘ri."
                429 -> "Bugungi umumiy beta limiti tugadi. Keyinroq qayta urinib ko‘ring."
                400 -> "Matn yoki tanlangan amalni tekshiring."
                else -> "Xizmat hozir javob bera olmadi. Birozdan keyin qayta urinib ko‘ring."
            }
            throw IOException(message)
        }
        /**
         * A malformed body, or a text field that is missing or not a string, yields an empty
         * result. The check below rejects that, as well as any output over 8000 characters.
         */
        val output = runCatching {
            when (val parsed = JSONObject(response.body).opt("text")) {
                is String -> parsed
                else -> ""
            }
        }.getOrDefault("")
        check(output.isNotBlank() && output.length <= 8000) { "Xizmatdan to‘liq natija olinmadi." }
        return output
    }

    companion object {
        private fun post(endpoint: String, authorization: String, body: String): HttpResult {
            // Only the one fixed endpoint is accepted, so a call with any other address fails
            // before a connection opens.
            require(endpoint == "https://writing-api.example/v1/transform" && endpoint.startsWith("https://"))
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                // Redirects are not followed; a 3xx status is reported as an error by the caller.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 30_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Authorization", authorization)
                val encoded = body.toByteArray(Charsets.UTF_8)
                // The length counts bytes of the UTF-8 encoding, not characters, so it matches
                // what is written.
                connection.setFixedLengthStreamingMode(encoded.size)
                connection.outputStream.use { it.write(encoded) }
                val status = connection.responseCode
                // Error responses come from errorStream, which can be null, and in that case the
                // body becomes empty.
                val stream = if (status == 200) connection.inputStream else connection.errorStream
                var received = 0
                val responseBody = stream?.use { input ->
                    val collected = ByteArray(32_769)
                    while (received < collected.size) {
                        val read = input.read(collected, received, collected.size - received)
                        if (read < 0) break
                        received += read
                    }
                    check(received <= 32_768) { "Xizmat javobi juda katta." }
                    String(collected, 0, received, Charsets.UTF_8)
                }.orEmpty()
                return HttpResult(status, responseBody)
            } finally {
                // Runs even when writing, reading or the size check throws.
                connection.disconnect()
            }
        }
    }
}
