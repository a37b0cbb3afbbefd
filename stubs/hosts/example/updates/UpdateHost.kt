/*
 * Stands in for the app's update host, https://updates.example (AppUpdateTrust.catalogUrl), and for its
 * signing key, neither of which can be had. It signs catalog payloads with an Ed25519 key made per
 * instance (bouncycastle) and answers GETs in process: an AppUpdateTransport hands its URLs to open.
 */
package example.updates

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory

class UpdateHost {
    private val keys = Ed25519KeyPairGenerator().run {
        init(Ed25519KeyGenerationParameters(SecureRandom())); generateKeyPair()
    }
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** The public key as DER SubjectPublicKeyInfo, the form the app holds its update key in. */
    val publicKey: ByteArray = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keys.public).encoded

    /** The signed envelope {"payload":base64,"signature":base64} over the exact payload bytes. */
    fun envelope(payload: ByteArray): ByteArray {
        val signature = Ed25519Signer().run { init(true, keys.private); update(payload, 0, payload.size); generateSignature() }
        val base64 = Base64.getEncoder()
        return """{"payload":"${base64.encodeToString(payload)}","signature":"${base64.encodeToString(signature)}"}""".toByteArray()
    }

    /** Signs [payload] and serves it as the catalog of [channel]. */
    fun publish(channel: String, payload: String) = put("/updates/android/$channel.json", envelope(payload.toByteArray()))

    /** Serves [body] at [path], replacing what was there. */
    fun put(path: String, body: ByteArray) { files[path] = body }

    /** Answers a GET of [url]; another host or an unknown path fails as the network would. */
    fun open(url: String): InputStream {
        val uri = URI(url)
        if (uri.scheme != "https" || uri.host != "updates.example") throw UnknownHostException(uri.host)
        return ByteArrayInputStream(files[uri.path] ?: throw FileNotFoundException(url))
    }
}
