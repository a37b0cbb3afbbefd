package de.ralnezo.flowhello

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import org.json.JSONObject
import java.io.IOException
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection

/**
 * Speech recognition on the user's LiteLLM server. Prefs "hello" keep its base URL, model alias and
 * the API key, encrypted as "secret" with its "iv" under an AndroidKeyStore AES-GCM key.
 */
object ServerSpeech {
    /** A failure whose message is shown to the user as is. */
    class Unavailable(message: String) : Exception(message)

    private fun prefs(context: Context) = context.getSharedPreferences("hello", Context.MODE_PRIVATE)
    private fun keyAlias(context: Context) = context.packageName + ".server.aes.v1"

    private fun key(context: Context, create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias(context), null) as? SecretKey)?.let { return it }
        // Reading never creates a key: a fresh key could not open the stored secret.
        check(create)
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(KeyGenParameterSpec.Builder(keyAlias(context), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build())
        return g.generateKey()
    }

    /** Throws on an invalid address or alias; an empty key keeps the stored one. Switches to the server. */
    fun save(context: Context, base: String, alias: String, key: String) {
        AudioRequest.endpoint(base)
        // An empty request checks the alias as transcribe will use it.
        AudioRequest.multipart(ShortArray(0), alias, "check")
        val prefs = prefs(context)
        require(key.isNotEmpty() || prefs.contains("secret"))
        val edit = prefs.edit().putString("base", base).putString("alias", alias).putBoolean("server", true)
        if (key.isNotEmpty()) {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key(context, true))
            edit.putString("secret", Base64.encodeToString(c.doFinal(key.toByteArray()), Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(c.iv, Base64.NO_WRAP))
        }
        edit.apply()
    }

    private fun secret(context: Context): String {
        val prefs = prefs(context)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(context, false),
            GCMParameterSpec(128, Base64.decode(checkNotNull(prefs.getString("iv", null)), Base64.NO_WRAP)))
        return String(c.doFinal(Base64.decode(checkNotNull(prefs.getString("secret", null)), Base64.NO_WRAP)))
    }

    /** POSTs the take as a WAV file and returns the server's {"text": …}; cancelled() aborts it. */
    fun transcribe(context: Context, pcm: ShortArray, language: DictationLanguage, cancelled: () -> Boolean): String {
        val prefs = prefs(context)
        val boundary = "consierge-" + UUID.randomUUID()
        val body = AudioRequest.multipart(pcm, prefs.getString("alias", null).orEmpty(), boundary, language)
        val connection = AudioRequest.endpoint(prefs.getString("base", null).orEmpty()).toURL().openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer " + secret(context))
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.setRequestProperty("Accept", "application/json")
        connection.setFixedLengthStreamingMode(body.size)
        val finished = AtomicBoolean(false)
        // Disconnecting from this thread aborts an upload or read that blocks the caller.
        val watcher = Thread({
            while (!finished.get()) {
                if (cancelled()) { connection.disconnect(); break }
                try { Thread.sleep(100) } catch (_: InterruptedException) { break }
            }
        }, "consierge-server-cancel").apply { isDaemon = true; start() }
        try {
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            if (code !in 200..299) throw Unavailable(uiString(R.string.ui_litellm_returned_http_1_s_check_url_alias_and_access, code))
            val text = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getString("text")
            if (cancelled()) throw CancellationException()
            return text.trim()
        } catch (e: IOException) {
            if (cancelled()) throw CancellationException()
            throw Unavailable(uiString(R.string.ui_litellm_is_unreachable_check_the_connection_and_https_address))
        } finally {
            finished.set(true)
            watcher.interrupt()
            connection.disconnect()
        }
    }
}
