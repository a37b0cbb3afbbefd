/*
 * Fetches model lists from a LAN server and runs text generation on it over HTTPS, pinned to the
 * server's certificate SHA-256 rather than to a CA chain. The public calls metadata and generate
 * first run endpoint, which probes candidate addresses from the locate callback and then from
 * resolving the saved URL's host. Each probe calls health, and the first address whose identity
 * checks out is used. Every HTTP exchange goes through request, where a watcher thread disconnects
 * on cancellation, interruption or a 90-second deadline. All reads are size-bounded, and the
 * cancelled callback is polled throughout.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.BufferedReader
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/**
 * The locate and resolve parameters can be swapped out; by default they call LanDiscovery.find and
 * Network.getAllByName.
 */
class LanClient(
    private val context: Context,
    private val server: LanServer,
    private val locate: (Context, String, () -> Boolean) -> LanDiscovery.Found? = { c, id, cancel -> LanDiscovery.find(c, id, 450L, cancel) },
    private val resolve: (Network, String) -> List<InetAddress> = { n, h -> n.getAllByName(h).toList() }
) {
    // Written by endpoint on the calling thread and readable from others. It is cleared at the
    // start of each endpoint call and set before every probe, so after a failure it holds the last
    // address tried.
    @Volatile
    var endpointDiagnostic: LanEndpointDiagnostic? = null
        private set

    // A null network makes connection fall back to URL.openConnection, but endpoint always sets
    // it.
    private data class Endpoint(val url: String, val network: Network?)

    private fun endpoint(cancelled: () -> Boolean): Endpoint {
        cancelCheck(cancelled)
        endpointDiagnostic = null
        val found = locate(context, server.id, cancelled); cancelCheck(cancelled)
        /**
         * The locate step has already run by now, so its result is discarded if there is no Wi-Fi
         * or Ethernet network.
         */
        val network = localNetwork() ?: throw IOException("LAN unavailable")
        var lastError: IOException? = null
        /**
         * Keys are "literal:port", shared by both probing phases, so an address reported by locate
         * and again by DNS on the same port is probed once.
         */
        val attempted = linkedSetOf<String>()
        fun attempt(host: String, literal: String, port: Int): Endpoint? {
            // Duplicates return null without touching lastError.
            if (!attempted.add("$literal:$port")) return null
            endpointDiagnostic = LanEndpointDiagnostic(host, literal, port, networkBound = true)
            val candidate = Endpoint("https://$literal:$port", network)
            // SSLPeerUnverifiedException from an identity mismatch is an IOException, so it is
            // recorded and probing continues. CancellationException and the
            // IllegalArgumentException from oversized bodies are not IOExceptions and escape
            // endpoint.
            return try { health(candidate, cancelled); candidate } catch (e: IOException) {
                lastError = e
                null
            }
        }
        fun verifiedEndpoint(host: String, addresses: Iterable<InetAddress>, port: Int): Endpoint? {
            // Only addresses returned by LanDiscovery.selectGatewayAddresses are probed, in its
            // order.
            for (address in LanDiscovery.selectGatewayAddresses(addresses)) {
                cancelCheck(cancelled)
                val literal = address.hostAddress ?: continue
                // Probing stops once eight distinct endpoints have been tried.
                if (attempted.size >= 8) return null
                attempt(host, literal, port)?.let { return it }
            }
            return null
        }
        found?.let { verifiedEndpoint("nsd", it.candidates, it.port)?.let { return it } }
        /**
         * URI.host keeps the brackets of an IPv6 literal, for example "[fe80::1]", which resolve
         * would not accept.
         */
        val uri = URI(server.url); val remoteHost = uri.host.removePrefix("[").removeSuffix("]")
        cancelCheck(cancelled)
        val remoteAddresses = resolve(network, remoteHost)
        cancelCheck(cancelled)
        /**
         * URI.port is -1 when the saved URL has no port, which maps to 443.
         */
        verifiedEndpoint("saved_dns", remoteAddresses, if (uri.port >= 0) uri.port else 443)?.let { return it }
        /**
         * The error from the most recent failed probe is preferred over the generic message.
         */
        throw lastError ?: IOException("Private IPv4 LAN address unavailable")
    }
    private fun localNetwork(): Network? {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // The active network wins if it is Wi-Fi or Ethernet; otherwise the first such network in
        // allNetworks is used.
        manager.activeNetwork?.takeIf { manager.isLanNetwork(it) }?.let { return it }
        return manager.allNetworks.firstOrNull { manager.isLanNetwork(it) }
    }
    // Missing capabilities count as not LAN.
    private fun ConnectivityManager.isLanNetwork(network: Network) = getNetworkCapabilities(network)
        ?.let { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) } == true
    private fun ssl(): SSLSocketFactory {
        // Client authentication is not supported; only the server certificate is pinned.
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = throw CertificateException("Client certificate unsupported")
            // Only the leaf certificate chain[0] is compared with the pin and then checked for its
            // validity period; the rest of the chain is not examined.
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) { if (chain.isEmpty() || !matchesPin(chain[0].encoded, server.certificateSha256)) throw CertificateException("Certificate pin mismatch"); chain[0].checkValidity() }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // A fresh SSLContext is built for every connection.
        return SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), SecureRandom()) }.socketFactory
    }
    private fun connection(endpoint: Endpoint, path: String, authenticated: Boolean): HttpsURLConnection {
        val url = URL(endpoint.url + path)
        val network = endpoint.network
        val opened = network?.openConnection(url) ?: url.openConnection()
        return (opened as HttpsURLConnection).apply {
            sslSocketFactory = ssl()
            // The hostname is never compared, so connecting to a raw IP literal passes when the
            // peer's first certificate matches the pin. Any exception while reading the session
            // yields false.
            hostnameVerifier = HostnameVerifier { _, session -> runCatching { matchesPin(session.peerCertificates.first().encoded, server.certificateSha256) }.getOrDefault(false) }
            // Redirects are not followed, so a 3xx reply fails the 2xx check in request.
            connectTimeout = 5000; readTimeout = 15000; instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            // The bearer token is sent only on authenticated calls; health goes out without it.
            if (authenticated) setRequestProperty("Authorization", "Bearer ${server.token}")
        }
    }
    private fun <T> request(endpoint: Endpoint, path: String, authenticated: Boolean, cancelled: () -> Boolean, body: JSONObject? = null, read: (BufferedReader) -> T): T {
        cancelCheck(cancelled)
        val connection = connection(endpoint, path, authenticated)
        val caller = Thread.currentThread()
        val finished = AtomicBoolean(false)
        // 90,000,000,000 ns is 90 seconds from the start of the request, covering connect, upload
        // and read.
        val deadline = System.nanoTime() + 90_000_000_000L
        // The caller may be blocked in socket I/O, so the watcher polls every 100 ms and calls
        // disconnect to unblock it. It stops when finished is set or it is interrupted.
        val watcher = Thread({
            while (!finished.get()) {
                if (caller.isInterrupted || cancelled() || System.nanoTime() >= deadline) { connection.disconnect(); break }
                try { Thread.sleep(100) } catch (_: InterruptedException) { break }
            }
        }, "consierge-lan-cancel").apply { isDaemon = true; start() }
        try {
            if (body != null) {
                // Only POST gets the 90-second read timeout; GETs keep the 15 seconds set in
                // connection.
                connection.readTimeout = 90000; connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                // The limit is 262,144 encoded bytes and is checked before any output stream is
                // opened.
                if (bytes.size > 256 * 1024) throw IllegalArgumentException("Request too large")
            // Streaming mode prevents HttpsURLConnection from buffering an unbounded request body.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode performs the exchange; any status outside 200 to 299 becomes an
            // IOException naming the code.
            if (connection.responseCode !in 200..299) throw IOException("LAN HTTP ${connection.responseCode}")
            // The extra check after reading turns a cancellation that arrived during the final
            // read into CancellationException rather than a result.
            return connection.inputStream.bufferedReader().use(read).also { cancelCheck(cancelled) }
        } finally {
            // This runs on success and failure alike. It stops the watcher before it can fire on a
            // later request and closes the connection.
            finished.set(true)
            watcher.interrupt()
            connection.disconnect()
        }
    }
    private fun health(endpoint: Endpoint, cancelled: () -> Boolean) {
        // The health reply is capped at 8,192 characters.
        val value = request(endpoint, "/health", false, cancelled) { JSONObject(it.readBounded(8192, cancelled)) }
        if (!identityMatches(server.id, value.optString("id"), value.optInt("protocol"), value.optBoolean("tls"))) {
            throw SSLPeerUnverifiedException("Server identity mismatch")
        }
    }
    fun metadata(cancelled: () -> Boolean = { false }): LanMetadata {
        val endpoint = endpoint(cancelled)
        // Both lists are fetched sequentially over the same verified endpoint; models come from
        // /api/tags and the currently active ones from /api/ps.
        val models = modelNames(endpoint, cancelled, "/api/tags")
        val active = modelNames(endpoint, cancelled, "/api/ps").toSet()
        return LanMetadata(models, active, System.currentTimeMillis())
    }
    private fun modelNames(endpoint: Endpoint, cancelled: () -> Boolean, path: String) = request(endpoint, path, true, cancelled) { reader ->
        val models = JSONObject(reader.readBounded(256 * 1024, cancelled)).getJSONArray("models")
        // More than 512 entries fails require with IllegalArgumentException.
        require(models.length() <= 512)
        // Blank names, names over 256 characters and names with control characters are dropped
        // silently.
        List(models.length()) { models.getJSONObject(it).getString("name") }.filter { it.isNotBlank() && it.length <= 256 && it.none(Char::isISOControl) }
    }
    fun generate(input: String, system: String, model: String, cancelled: () -> Boolean = { false }): String {
        require(model.isNotBlank() && model.length <= 256)
        return request(endpoint(cancelled), "/api/generate", true, cancelled, JSONObject()
            .put("model", model)
            .put("prompt", input)
            .put("system", system)
            .put("stream", true)
            .put("think", false)
            .put("keep_alive", "5m")
            .put("options", JSONObject().put("num_predict", 256).put("temperature", 0.2).put("num_ctx", 4096))
        ) { reader ->
            val output = StringBuilder(); var total = 0; var done = false
            // The reply is read as newline-delimited JSON chunks, and the text of each chunk's
            // "response" is concatenated until a chunk has done set to true.
            while (!done) {
                cancelCheck(cancelled)
                val line = reader.readLineBounded(64 * 1024, cancelled) ?: break
                // Line lengths exclude the newline and accumulate across chunks, including blank
                // lines, with a cap of 1,048,576 characters.
                total += line.length; if (total > 1024 * 1024) throw IllegalArgumentException("Stream too large")
                if (line.isBlank()) continue
                val chunk = JSONObject(line)
                if (chunk.has("error")) throw IOException("LAN generation failed")
                output.append(chunk.optString("response")); if (output.length > 64 * 1024) throw IllegalArgumentException("Output too large")
                done = chunk.optBoolean("done")
                // A final chunk whose done_reason is anything but "stop" throws
                // IncompleteModelOutput instead of returning partial text.
                if (done && !normalStop(chunk.optString("done_reason"))) throw IncompleteModelOutput()
            }
            // Reaching end of stream before a done chunk is an error.
            if (!done) throw IllegalStateException("Incomplete LAN response")
            output.toString()
        }
    }
    companion object {
        fun normalStop(reason: String) = reason == "stop"
        /**
         * The id compare ignores case, and the server must report protocol 1 and tls true.
         */
        fun identityMatches(expected: String, actual: String, protocol: Int, tls: Boolean) = expected.equals(actual, true) && protocol == 1 && tls
        fun matchesPin(certificate: ByteArray, pin: String): Boolean {
            // The pin must be exactly 64 hex characters, otherwise no certificate matches.
            if (!pin.matches(Regex("[a-fA-F0-9]{64}"))) return false
            // Byte i comes from pin characters 2i and 2i+1; for example "a0" is 160, stored as the
            // signed byte -96.
            val expected = ByteArray(32) { pin.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            // MessageDigest.isEqual compares the SHA-256 of the DER bytes with the decoded pin.
            return MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(certificate), expected)
        }
        /**
         * The thread's interrupt flag counts as cancellation too, so this also fires after the
         * watcher or a caller interrupts.
         */
        private fun cancelCheck(cancelled: () -> Boolean) { if (cancelled() || Thread.currentThread().isInterrupted) throw CancellationException() }
        private fun BufferedReader.readBounded(limit: Int, cancelled: () -> Boolean): String {
            val output = StringBuilder(); val buffer = CharArray(2048)
            // The check runs before appending, so a body of exactly limit characters is accepted
            // and limit plus one fails.
            while (true) { cancelCheck(cancelled); val read = read(buffer); if (read < 0) break; if (output.length + read > limit) throw IllegalArgumentException("Response too large"); output.appendRange(buffer, 0, read) }
            return output.toString()
        }
        // Reads one stream line without buffering an unbounded line; returns null at end of stream when nothing is left.
        private fun BufferedReader.readLineBounded(limit: Int, cancelled: () -> Boolean): String? {
            val output = StringBuilder()
            while (true) {
                cancelCheck(cancelled)
                val value = read()
                // A final line without a trailing newline is still returned; an empty remainder
                // yields null.
                if (value < 0) return output.takeIf { it.isNotEmpty() }?.toString()
                // A trailing carriage return is stripped, so CRLF and LF lines read alike.
                if (value == '\n'.code) return output.toString().trimEnd('\r')
                // The check comes before appending, so a line may hold up to limit characters.
                if (output.length >= limit) throw IllegalArgumentException("Stream line too large")
                output.append(value.toChar())
            }
        }
    }
}
