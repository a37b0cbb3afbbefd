// Stand-in for the paired LAN model server: the Ollama-shaped HTTPS API LanClient reads,
// with a self-signed certificate made at start, a bearer token, and a plain text generator in place of a model.
package de.ralnezo.flowhello.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * `LanModelServer <address> <port, 0 = any> <name> <models,…> <loaded models,…>` serves GET /health, GET /api/tags,
 * GET /api/ps and POST /api/generate (NDJSON stream) and prints its pairing blob, the JSON LanPairing.parse reads,
 * as its one line on stdout. Every path but /health needs the printed token.
 */
object LanModelServer {
    @JvmStatic
    fun main(args: Array<String>) {
        val (address, port, name) = args
        val models = args[3].split(',').filter { it.isNotEmpty() }
        val loaded = args.getOrElse(4) { "" }.split(',').filter { it.isNotEmpty() }
        val id = UUID.randomUUID().toString()
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(SecureRandom()::nextBytes))
        val keys = certificate(token.toCharArray())
        val pin = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("lan").encoded)
            .joinToString("") { "%02x".format(it) }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, token.toCharArray()) }.keyManagers, null, null)
        }
        val server = HttpsServer.create(InetSocketAddress(address, port.toInt()), 16)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") {
            try {
                val path = it.requestURI.path
                when {
                    path == "/health" -> send(it, 200, JSONObject().put("id", id).put("protocol", 1).put("tls", true))
                    it.requestHeaders.getFirst("Authorization") != "Bearer $token" -> send(it, 401, error("unauthorized"))
                    path == "/api/tags" -> send(it, 200, list(models))
                    path == "/api/ps" -> send(it, 200, list(loaded))
                    path == "/api/generate" && it.requestMethod == "POST" -> generate(it, models)
                    else -> send(it, 404, error("not found"))
                }
            } finally { it.close() }
        }
        server.start()
        println(JSONObject().put("type", "consierge-ollama").put("version", 1).put("id", id).put("name", name)
            .put("url", "https://$address:${server.address.port}").put("certificateSha256", pin)
            .put("deviceId", "stand-in@$address").put("token", token))
        System.out.flush()
    }

    /** A fresh EC key and self-signed certificate, valid from now for two days, made by the JDK's keytool. */
    private fun certificate(password: CharArray): KeyStore {
        val file = File.createTempFile("lan-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-alias", "lan", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=Consierge LAN stand-in",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(password), "-keypass", String(password)).redirectErrorStream(true).start()
        val output = keytool.inputStream.readBytes().toString(Charsets.UTF_8)
        check(keytool.waitFor() == 0) { "keytool failed: $output" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun list(names: List<String>) =
        JSONObject().put("models", JSONArray(names.map { JSONObject().put("name", it).put("model", it) }))

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * Streams the answer a word a line. A word counts as a token: past options.num_predict the stream stops with
     * done_reason "length", as Ollama does at its limit; otherwise the last line says "stop".
     */
    private fun generate(exchange: HttpExchange, models: List<String>) {
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val model = request.getString("model")
        if (model !in models) return send(exchange, 404, error("model '$model' not found"))
        val words = answer(request.getString("prompt")).split(' ').filter { it.isNotEmpty() }
        val limit = request.optJSONObject("options")?.optInt("num_predict", -1)?.takeIf { it >= 0 } ?: words.size
        exchange.responseHeaders.set("Content-Type", "application/x-ndjson")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.bufferedWriter().use { out ->
            words.take(limit).forEachIndexed { index, word ->
                out.write(JSONObject().put("model", model).put("response", if (index == 0) word else " $word").put("done", false).toString() + "\n")
                out.flush()
            }
            out.write(JSONObject().put("model", model).put("response", "").put("done", true)
                .put("done_reason", if (words.size > limit) "length" else "stop").toString() + "\n")
        }
    }

    private val filler = Regex("(?i)(?<![\\p{L}])(?:ähm|äh|öhm|öh|hm)(?![\\p{L}]),?\\s*")
    private val quoted = "\"((?:[^\"\\\\]++|\\\\.)*+)\""

    /**
     * The stand-in's "model", computed from the prompt the app sends (ReplyPolicy.prompt, TextTask.prompt or
     * ReplyPolicy.quoted): for a reply, a question built from the longest word of the last message; for a text, the
     * quoted text with its fillers (äh, ähm, …) dropped.
     */
    private fun answer(prompt: String): String {
        Regex("(?m)^Letzte eingegangene Nachricht: $quoted$").find(prompt)?.let { last ->
            val message = unquote(last.groupValues[1])
            val word = Regex("\\p{L}+").findAll(message).map { it.value }.maxByOrNull { it.length }.orEmpty()
            val formal = Regex("\\b(?:Sie|Ihnen)\\b").containsMatchIn(message)
            return if (formal) "Bis wann brauchen Sie wegen $word Bescheid?" else "Bis wann brauchst du wegen $word Bescheid?"
        }
        val text = Regex("(?m)^Text: $quoted$").find(prompt) ?: Regex("^$quoted$").find(prompt)
        return filler.replace(text?.let { unquote(it.groupValues[1]) } ?: prompt, "").trim()
    }

    private fun unquote(value: String) = Regex("\\\\(u003c|u003e|.)").replace(value) {
        when (val escaped = it.groupValues[1]) { "u003c" -> "<"; "u003e" -> ">"; else -> escaped }
    }
}
