/*
 * Encrypts bytes with a password and decrypts them again. The file layout is the header of magic
 * (8 bytes), salt (16) and nonce (12), then ciphertext with the 16-byte GCM tag. seal builds this
 * layout and open reads it back at fixed offsets.
 */
package de.ralnezo.flowhello

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passwortbasierte Verschlüsselung für portable Speicherdateien:
 * Schlüssel per PBKDF2, Inhalt per AES-GCM, Kopf (Magic, Salt, Nonce) als AAD.
 */
object PortableMemoryCipher {
    private val magic = "CSGMEM01".toByteArray(Charsets.US_ASCII)
    private const val ITERATIONS = 210_000
    const val MAX_PLAIN_BYTES = 16 * 1024 * 1024
    /**
     * Header bytes, the largest plaintext, and the GCM tag.
     */
    const val MAX_FILE_BYTES = 8 + 16 + 12 + MAX_PLAIN_BYTES + 16

    private fun key(password: CharArray, salt: ByteArray): SecretKeySpec {
        // Password lengths outside 12..256 characters throw IllegalArgumentException.
        require(password.size in 12..256)
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        // The finally blocks clear the derived bytes and the spec's password even when key
        // derivation throws.
        try {
            val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
            try {
                return SecretKeySpec(encoded, "AES")
            } finally {
                encoded.fill(0)
            }
        } finally {
            spec.clearPassword()
        }
    }

    fun seal(plain: ByteArray, password: CharArray): ByteArray {
        require(plain.size <= MAX_PLAIN_BYTES)
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val header = magic + salt + nonce
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, nonce))
        cipher.updateAAD(header)
        return header + cipher.doFinal(plain)
    }

    fun open(file: ByteArray, password: CharArray): ByteArray {
        // 52 bytes is the 36-byte header plus the 16-byte tag, the size of an empty plaintext.
        require(file.size in 52..MAX_FILE_BYTES && file.copyOfRange(0, 8).contentEquals(magic))
        val header = file.copyOfRange(0, 36)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(password, file.copyOfRange(8, 24)),
            GCMParameterSpec(128, file.copyOfRange(24, 36)),
        )
        cipher.updateAAD(header)
        // A wrong password or a changed header or ciphertext makes doFinal throw
        // AEADBadTagException.
        return cipher.doFinal(file, 36, file.size - 36).also {
            require(it.size <= MAX_PLAIN_BYTES)
        }
    }
}
