// Stand-in for the update server https://updates.example: serves the release manifest file (releases.json next to
// this file, or the file named by -Dstubs.update.manifest, read anew on each request) at /releases.json through
// StubHttps. The app only opens the manifest's apkUrl in a browser, so no apk is served.
package stubs

import java.io.File

object UpdateServer {
    const val MANIFEST = "stubs/update-server/releases.json"

    fun manifest() = File(System.getProperty("stubs.update.manifest") ?: MANIFEST)

    fun start() = StubHttps.route("/releases.json") { ex ->
        val file = manifest()
        val (code, body) = when {
            ex.requestMethod != "GET" -> 405 to ByteArray(0)
            ex.requestURI.path != "/releases.json" || !file.isFile -> 404 to ByteArray(0)
            else -> 200 to file.readBytes()
        }
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
