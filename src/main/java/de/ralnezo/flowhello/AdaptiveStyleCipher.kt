/*
 * Encrypts and decrypts strings with one AES-256-GCM key per package, held in the Android
 * Keystore. seal creates the key on first use and returns Base64 of the IV followed by the
 * ciphertext and tag. open takes the first 12 bytes as the IV and checks the 128-bit tag against
 * the same associated data. open never creates a key, so it fails before the first seal, and erase
 * makes every earlier blob unreadable.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore helper for local adaptive-learning data.
 *
 * Uses a per-package AES-256/GCM key kept in the Android Keystore; sealed blobs are the
 * Base64 form of IV + ciphertext and are bound to the given associated data.
 */
object AdaptiveStyleCipher {

    private fun alias(ctx: Context) = "${ctx.packageName}.adaptive.aes.v1"

    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun key(ctx: Context, create: Boolean): SecretKey {
        val alias = alias(ctx)
        (store().getKey(alias, null) as? SecretKey)?.let { return it }
        // If the key is missing and create is false, check throws IllegalStateException.
        check(create)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    fun erase(ctx: Context) { store().deleteEntry(alias(ctx)) }

    fun seal(ctx: Context, plain: String, aad: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(ctx, true))
        // The same aad string must be passed to open, or doFinal throws on tag verification.
        cipher.updateAAD(aad.toByteArray())
        val iv = cipher.iv
        val data = cipher.doFinal(plain.toByteArray())
        return Base64.encodeToString(iv + data, Base64.NO_WRAP)
    }

    fun open(ctx: Context, blob: String, aad: String): String {
        val bytes = Base64.decode(blob, Base64.NO_WRAP)
        // The smallest valid blob is a 12-byte IV plus a 16-byte tag for empty plaintext; anything
        // shorter throws IllegalArgumentException.
        require(bytes.size >= 12 + 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(ctx, false),
            GCMParameterSpec(128, bytes, 0, 12),
        )
        cipher.updateAAD(aad.toByteArray())
        // Decodes the UTF-8 bytes that seal encoded.
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }
}
