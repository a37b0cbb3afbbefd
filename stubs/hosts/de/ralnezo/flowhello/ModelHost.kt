package de.ralnezo.flowhello

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * Stands in for the Hugging Face file host that ModelCatalog's download URLs name: the host can't be
 * had here and its files are pinned by SHA-256. It listens on 127.0.0.1 at an ephemeral port as an
 * HTTP proxy: a CONNECT to any host opens a tunnel in which it speaks TLS itself, with a self-signed
 * certificate for [names] that [trust] accepts. Inside, it serves GET of the files given to serve(),
 * with a strong ETag and Range/If-Range as the host does for resumed downloads, and logs each request.
 */
class ModelHost(vararg names: String) : Closeable {
    /** One GET as the host saw it. */
    class Request(val path: String, val range: String?, val ifRange: String?)

    private class Served(val bytes: ByteArray, val etag: String)

    private val files = ConcurrentHashMap<String, Served>()

    val requests = CopyOnWriteArrayList<Request>()

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /** Where to send the connections: the proxy address. */
    val address = server.localSocketAddress as InetSocketAddress

    private val tls: SSLContext

    /** Client sockets that trust this host's certificate. */
    val trust: SSLSocketFactory

    @Volatile
    private var stop = -1L

    @Volatile
    private var crawl = false

    @Volatile
    private var gate = CountDownLatch(0)

    init {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=${names.first()}")
        val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val now = System.currentTimeMillis()
        val body = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(now))
            setIssuer(name)
            setSubject(name)
            setStartDate(Time(Date(now - 86_400_000L)))
            setEndDate(Time(Date(now + 86_400_000L)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
            setSignature(algorithm)
            val alternative = GeneralNames(names.map { GeneralName(GeneralName.dNSName, it) }.toTypedArray())
            setExtensions(Extensions(Extension(Extension.subjectAlternativeName, false, DEROctetString(alternative))))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(pair.private)
            update(body.encoded)
            sign()
        }
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(DERSequence(arrayOf(body, algorithm, DERBitString(signature))).encoded.inputStream())
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("host", pair.private, CharArray(0), arrayOf(certificate))
        }
        tls = SSLContext.getInstance("TLS").apply {
            val manager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            manager.init(keys, CharArray(0))
            init(manager.keyManagers, null, null)
        }
        val anchors = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("host", certificate)
        }
        trust = SSLContext.getInstance("TLS").apply {
            val manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            manager.init(anchors)
            init(null, manager.trustManagers, null)
        }.socketFactory
        thread(isDaemon = true, name = "model-host") {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { runCatching { answer(it) } } }
            }
        }
    }

    /** Serves [bytes] at [path]; the ETag is the content's hash unless [etag] is given. */
    fun serve(path: String, bytes: ByteArray, etag: String = "\"${sha256(bytes).take(16)}\"") {
        files[path] = Served(bytes, etag)
    }

    /**
     * The next response stops at file offset [at]: it closes the connection there, as a dropped
     * connection does, or with [crawl] goes on at a byte every 100 ms, as a stalling connection
     * does, until release() or close().
     */
    fun stopNext(at: Long, crawl: Boolean = false) {
        this.crawl = crawl
        gate = CountDownLatch(1)
        stop = at
    }

    fun release() {
        gate.countDown()
    }

    override fun close() {
        release()
        server.close()
    }

    private fun answer(plain: Socket) {
        if (!head(plain.getInputStream()).first().startsWith("CONNECT ")) return
        plain.getOutputStream().apply {
            write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            flush()
        }
        val socket = tls.socketFactory.createSocket(plain, null, plain.port, true) as SSLSocket
        socket.useClientMode = false
        val lines = head(socket.inputStream)
        val path = lines.first().split(" ")[1]
        val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val range = headers["range"]
        val ifRange = headers["if-range"]
        requests += Request(path, range, ifRange)
        val output = socket.outputStream
        val served = files[path]
            ?: return output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        val bytes = served.bytes
        // A range counts only while If-Range still names the file served now.
        val from = range?.takeIf { ifRange == null || ifRange == served.etag }
            ?.removePrefix("bytes=")?.removeSuffix("-")?.toIntOrNull()
        val status = when {
            from == null -> "200 OK"
            from >= bytes.size -> "416 Range Not Satisfiable\r\nContent-Range: bytes */${bytes.size}"
            else -> "206 Partial Content\r\nContent-Range: bytes $from-${bytes.size - 1}/${bytes.size}"
        }
        val start = (from ?: 0).coerceAtMost(bytes.size)
        output.write(
            ("HTTP/1.1 $status\r\nETag: ${served.etag}\r\nAccept-Ranges: bytes\r\n" +
                "Content-Length: ${bytes.size - start}\r\nConnection: close\r\n\r\n").toByteArray(),
        )
        val stopAt = stop.also { stop = -1L }.toInt()
        if (stopAt !in start until bytes.size) return output.write(bytes, start, bytes.size - start)
        output.write(bytes, start, stopAt - start)
        if (!crawl) return
        var sent = stopAt
        while (sent < bytes.size - 1 && !gate.await(100, TimeUnit.MILLISECONDS)) output.write(bytes, sent++, 1)
        output.write(bytes, sent, bytes.size - sent)
    }

    /** Reads a request head up to its blank line, byte by byte so nothing after it is consumed. */
    private fun head(input: InputStream): List<String> {
        val text = StringBuilder()
        while (!text.endsWith("\r\n\r\n")) {
            val byte = input.read()
            if (byte < 0) break
            text.append(byte.toChar())
        }
        return text.trim().lines().map { it.trimEnd('\r') }
    }

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
