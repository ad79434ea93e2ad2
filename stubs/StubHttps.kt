// Stand-in host for the outside HTTPS services the app names (updates.example, writing-api.example): one
// in-process HTTPS server on 127.0.0.1:443 with the build's self-signed certificate (target/stubs/, made by
// the pom; surefire's hosts file and trust store point the names here). The stubs register their paths.
package stubs

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHttps {
    // kept in the JVM's properties: each Robolectric sandbox loads this object anew, but the port is one
    private val server: HttpsServer
        get() = synchronized(System.getProperties()) {
            System.getProperties()["stubs.https"] as HttpsServer? ?: start().also { System.getProperties()["stubs.https"] = it }
        }

    private fun start(): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/stubs/server.p12").use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            start()
        }
    }

    fun route(path: String, handler: HttpHandler) = synchronized(this) {
        runCatching { server.removeContext(path) }
        server.createContext(path, handler)
        Unit
    }
}
