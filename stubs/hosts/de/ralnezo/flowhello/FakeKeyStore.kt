/*
 * Keys are plain key bytes held in memory and dropped at the next install(), unlike Android's
 * keystore, whose keys persist and cannot be exported.
 */
package de.ralnezo.flowhello

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test-only stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: a
 * KeyStore of secret keys and AES / HmacSHA256 key generators that take a KeyGenParameterSpec and
 * store the key under its alias. Keys are plain in-memory keys, so the JDK's Cipher and Mac use them.
 * Call [install] before each test; it replaces any earlier instance, so every test starts with no keys.
 */
class FakeKeyStore private constructor() : Provider("AndroidKeyStore", "1.0", "test stand-in for AndroidKeyStore") {
    private val secrets = Collections.synchronizedMap(LinkedHashMap<String, SecretKey>())

    init {
        service("KeyStore", "AndroidKeyStore") { Store() }
        service("KeyGenerator", "AES") { Generator("AES", 256) }
        service("KeyGenerator", "HmacSHA256") { Generator("HmacSHA256", 256) }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
        putService(object : Service(this, type, algorithm, FakeKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = create()
        })

    private inner class Generator(private val algorithm: String, private var bits: Int) : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            // Only the alias and key size are read from the spec; its purposes, block modes,
            // padding and authentication settings are ignored, though Android's keystore enforces
            // them.
            alias = spec.keystoreAlias; if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), algorithm)
                .also { key -> alias?.let { secrets[it] = key } }
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            secrets[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineAliases() = Collections.enumeration(secrets.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in secrets
        override fun engineSize() = secrets.size
        override fun engineIsKeyEntry(alias: String) = alias in secrets
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Gives the time of this call rather than when the key was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in secrets) Date() else null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }

    companion object {
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(FakeKeyStore())
        }
    }
}
