// STAND-IN for the maker's servers (telemetry, beta activation, feedback, update manifest and APK):
// one HTTPS server on this machine's loopback, port 443, reached through the hosts file and trust
// store beside this file (see README). It keeps what it is sent and answers from it. Beta
// activation would grant paid access, so it always refuses. Updates are the files published under
// updatesDir.
package com.prideno.tunnel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServers {
    private const val STATE = "com.prideno.tunnel.stubs.StandInServers"
    private const val PASSWORD = "standin"

    /** https://updates.example/<path> serves updatesDir/<path>. */
    val updatesDir = File("target/standin-updates").absoluteFile

    /** Each telemetry payload posted, as sent. */
    val telemetry: List<String> get() = list("telemetry")

    /** Each feedback message received. */
    val feedback: List<String> get() = list("feedback")

    /**
     * Binds the server once per JVM; a second start is harmless. Robolectric loads this class
     * once per sandbox, so the one shared state lives in the JDK's system properties.
     */
    fun start() = synchronized(System.getProperties()) {
        if (System.getProperties()[STATE] != null) return
        val tls = org.conscrypt.Conscrypt.newProvider()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance("PKIX", tls).apply { init(keys, PASSWORD.toCharArray()) }
        val ssl = SSLContext.getInstance("TLS", tls).apply { init(keyManagers.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool()
        val state = ConcurrentHashMap<String, Any>()
        state["server"] = server
        state["telemetry"] = CopyOnWriteArrayList<String>()
        state["feedback"] = CopyOnWriteArrayList<String>()
        server.createContext("/") { exchange -> exchange.use { handle(it, state) } }
        server.start()
        System.getProperties()[STATE] = state
    }

    /** Stops listening, as when the servers can't be reached. */
    fun stop() = synchronized(System.getProperties()) {
        val state = System.getProperties().remove(STATE) as? Map<*, *> ?: return
        (state["server"] as HttpsServer).stop(0)
    }

    @Suppress("UNCHECKED_CAST")
    private fun list(name: String): List<String> =
        ((System.getProperties()[STATE] as? Map<String, Any>)?.get(name) as? List<String>).orEmpty()

    @Suppress("UNCHECKED_CAST")
    private fun handle(exchange: HttpExchange, state: Map<String, Any>) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path.startsWith("/updates/")) {
            val file = File(updatesDir, path.removePrefix("/"))
            if (file.isFile) reply(exchange, 200, file.readBytes()) else reply(exchange, 404, "not found")
            return
        }
        if (exchange.requestMethod != "POST") return reply(exchange, 405, "method not allowed")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when (path) {
            "/tunnel/logs" -> {
                (state["telemetry"] as MutableList<String>) += body
                reply(exchange, 200, "{}")
            }
            "/elytunnel/feedback" -> {
                val message = JSONObject(body).optString("message").trim()
                val answer = JSONObject()
                if (message.isEmpty()) {
                    answer.put("ok", false).put("error", "empty_message")
                } else {
                    (state["feedback"] as MutableList<String>) += message
                    answer.put("ok", true)
                }
                reply(exchange, 200, answer.toString())
            }
            "/elytunnel/beta/activate" -> {
                val invite = JSONObject(body).optString("invite_code")
                val error = "invite code '$invite' is not accepted"
                reply(exchange, 403, JSONObject().put("ok", false).put("error", error).toString())
            }
            else -> reply(exchange, 404, "not found")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String) = reply(exchange, code, text.toByteArray())

    private fun reply(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
