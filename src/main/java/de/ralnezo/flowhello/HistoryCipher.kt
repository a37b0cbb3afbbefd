/*
 * Turns the history list into one Base64 string and back. encrypt() packs each entry as a
 * positional JSON array, seals the JSON text with AES/GCM and puts the IV in front. decrypt()
 * undoes those steps and rebuilds entries from the same positions. Both use one keystore entry, so
 * after eraseKey() no earlier string can be opened.
 */
package de.ralnezo.flowhello

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray

// History is stored as AES-GCM ciphertext under a key generated inside the
// AndroidKeyStore; the alias doubles as associated data.
object HistoryCipher {
    private const val alias = "consierge.history.v1"

    private fun store(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    // Only encrypt() may create the key; decrypt() requires the existing one.
    private fun key(create: Boolean): SecretKey {
        val existing = store().getKey(alias, null) as? SecretKey
        if (existing != null) return existing
        check(create) // decrypt() may only use the key its own file was encrypted with
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is limited to GCM with no padding, so both cipher strings below must stay
        // "AES/GCM/NoPadding".
        gen.init(KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build())
        return gen.generateKey()
    }

    /**
     * Until encrypt() generates a new key, decrypt() fails its check, and a new key cannot open
     * values sealed before.
     */
    fun eraseKey() {
        store().deleteEntry(alias)
    }

    fun encrypt(entries: List<HistoryEntry>): String {
        val payload = JSONArray().apply {
            // This field order sets the index each getter reads in decrypt(), so both sides must
            // change together.
            for (e in entries) put(JSONArray()
                .put(e.id).put(e.text).put(e.app).put(e.time.wall)
                .put(e.time.elapsed).put(e.time.boot).put(e.server)
                .put(e.edit).put(e.finishMs))
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        cipher.updateAAD(alias.toByteArray(Charsets.UTF_8))
        val plain = payload.toString().toByteArray(Charsets.UTF_8)
        return try {
            // Layout is IV then ciphertext with the 16-byte tag appended, e.g. 12 + plaintext
            // length + 16 bytes.
            Base64.encodeToString(cipher.iv + cipher.doFinal(plain), Base64.NO_WRAP)
        } finally {
            plain.fill(0)
        }
    }

    fun decrypt(value: String): List<HistoryEntry> {
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        require(bytes.size >= 12 + 16) // iv + GCM tag: anything smaller is truncation
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(create = false),
            GCMParameterSpec(128, bytes, 0, 12))
        cipher.updateAAD(alias.toByteArray(Charsets.UTF_8))
        // Decrypts everything after the IV. A changed byte, another key or different associated
        // data makes this throw.
        val plain = cipher.doFinal(bytes, 12, bytes.size - 12)
        return try {
            val arr = JSONArray(String(plain, Charsets.UTF_8))
            // A list that is too long throws rather than being trimmed.
            require(arr.length() <= HistoryMode.DAY.limit) // at most a day's worth of entries
            // A missing or wrongly typed field throws, so one bad entry rejects the whole list.
            List(arr.length()) { i ->
                val e = arr.getJSONArray(i)
                HistoryEntry(
                    id = e.getString(0), text = e.getString(1), app = e.getString(2),
                    time = HistoryTime(e.getLong(3), e.getLong(4), e.getInt(5)),
                    server = e.getBoolean(6), edit = e.getString(7),
                    finishMs = e.getLong(8),
                )
            }
        } finally {
            plain.fill(0)
        }
    }
}
