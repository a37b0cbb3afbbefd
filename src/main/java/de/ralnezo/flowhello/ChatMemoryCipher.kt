/*
 * Encrypts and decrypts strings with AES-256-GCM under a key held in the Android keystore, one
 * alias per app package. seal creates the key on first use, binds aad as associated data and
 * returns Base64 of the IV and ciphertext. open reverses this, failing if the key is gone, the
 * blob is short, or aad or data differ. After erase, earlier blobs cannot be opened.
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

object ChatMemoryCipher {
    private fun alias(ctx: Context) = ctx.packageName + ".chatmemory.aes.v1"
    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun key(ctx: Context, create: Boolean): SecretKey {
        val keyAlias = alias(ctx)
        (store().getKey(keyAlias, null) as? SecretKey)?.let { return it }
        // If the key is missing and create is false, this throws IllegalStateException, so open
        // never makes a fresh key that could not decrypt older blobs.
        check(create)
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build())
        return g.generateKey()
    }
    fun erase(ctx: Context) { store().deleteEntry(alias(ctx)) }
    // Blob layout: 12-byte IV followed by ciphertext and 16-byte GCM tag, Base64 without line wraps.
    fun seal(ctx: Context, plain: String, aad: String): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(ctx, true))
        // The IV comes from the initialised cipher, not the caller. Text is turned into bytes as
        // UTF-8.
        c.updateAAD(aad.toByteArray()); val iv = c.iv; val ct = c.doFinal(plain.toByteArray())
        return Base64.encodeToString(iv + ct, Base64.NO_WRAP)
    }
    fun open(ctx: Context, blob: String, aad: String): String {
        // 28 is the 12-byte IV plus the 16-byte tag, which is the size of a sealed empty string.
        val raw = Base64.decode(blob, Base64.NO_WRAP); require(raw.size >= 28)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV. 128 bits matches the 16-byte tag.
        c.init(Cipher.DECRYPT_MODE, key(ctx, false), GCMParameterSpec(128, raw, 0, 12))
        c.updateAAD(aad.toByteArray()); return String(c.doFinal(raw, 12, raw.size - 12))
    }
}
