/*
 * Stands in for the user's LiteLLM speech server, which can't be had: an OpenAI-style HTTPS endpoint
 * POST <base>/audio/transcriptions taking the multipart form AudioRequest builds (model, language,
 * response_format, file) with a bearer key, answering {"text": …}. It hands the WAV to Debian's
 * pocketsphinx (pocketsphinx_continuous, en-us model), as the sherpa-onnx stand-in does. It listens on
 * this machine's loopback at a free port, with a self-signed certificate for "localhost" that keytool
 * makes in [dir]; clients trust it through [clientContext].
 */
package example.speech

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class SpeechHost(private val key: String, dir: File) : AutoCloseable {
    /** One received transcription request: its form fields, the WAV's sample count and the answered text. */
    class Request(val fields: Map<String, String>, val samples: Int, val text: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val password = "speech-host".toCharArray()
    private val store: KeyStore = File(dir, "speech-host.p12").let { file ->
        dir.mkdirs(); file.delete()
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1",
            "-alias", "host", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password),
        ).redirectErrorStream(true).start()
        val output = keytool.inputStream.bufferedReader().readText()
        check(keytool.waitFor() == 0) { "keytool failed: $output" }
        KeyStore.getInstance("PKCS12", "SUN").apply { file.inputStream().use { load(it, password) } }
    }

    /** Trusts only this host's certificate; the JDK's own TLS, whatever providers the test host adds. */
    val clientContext: SSLContext = SSLContext.getInstance("TLS", "SunJSSE").apply {
        val trust = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry("host", store.getCertificate("host")) }
        init(null, TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trust) }.trustManagers, null)
    }

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password) }.keyManagers, null, null)
        })
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    /** The base address a user would enter, e.g. https://localhost:43123/v1. */
    val base get() = "https://localhost:${server.address.port}/v1"

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/audio/transcriptions"))
            return reply(exchange, 404, """{"error":"not found"}""")
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $key")
            return reply(exchange, 401, """{"error":"invalid api key"}""")
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        // ISO-8859-1 maps every byte to one char, so the WAV survives the split unchanged.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        val parts = body.split("--$boundary").drop(1).dropLast(1).associate { part ->
            val (head, content) = part.removePrefix("\r\n").split("\r\n\r\n", limit = 2)
            Regex("name=\"([^\"]+)\"").find(head)!!.groupValues[1] to content.removeSuffix("\r\n")
        }
        val wav = parts["file"]?.toByteArray(Charsets.ISO_8859_1)
        if (boundary.isEmpty() || wav == null || wav.size < 44 || String(wav, 0, 4, Charsets.ISO_8859_1) != "RIFF")
            return reply(exchange, 400, """{"error":"no audio file"}""")
        val text = try { recognize(wav) } catch (e: Exception) { return reply(exchange, 500, """{"error":"recognition failed"}""") }
        requests += Request(parts - "file", (wav.size - 44) / 2, text)
        reply(exchange, 200, """{"text":"${text.replace("\\", "\\\\").replace("\"", "\\\"")}"}""")
    }

    private fun recognize(wav: ByteArray): String {
        val file = File.createTempFile("speech-host", ".wav")
        try {
            file.writeBytes(wav)
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", file.path, "-samprate", "16000", "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // One line per utterance.
            val lines = process.inputStream.bufferedReader().use { it.readLines() }
            check(process.waitFor() == 0) { "pocketsphinx failed" }
            return lines.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        } finally {
            file.delete()
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
