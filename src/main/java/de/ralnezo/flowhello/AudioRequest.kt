/*
 * Builds the body and URL for an HTTPS speech-transcription upload. endpoint validates a base URL
 * and appends the transcription path. multipart packs the model alias, an optional language hint,
 * a JSON response format and a WAV file made from 16 kHz mono PCM into one multipart/form-data
 * body.
 */
package de.ralnezo.flowhello

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AudioRequest {
    fun endpoint(base: String): URI = URI(base.trim().trimEnd('/')).let { require(it.scheme.equals("https", ignoreCase = true) && !it.host.isNullOrBlank() && it.rawUserInfo == null && it.rawQuery == null && it.rawFragment == null); val path = it.path.trimEnd('/'); require(!path.endsWith("/audio/transcriptions")); URI(it.toASCIIString() + "/audio/transcriptions") }

    fun multipart(pcm: ShortArray, alias: String, boundary: String, language: DictationLanguage = DictationLanguage.AUTO): ByteArray {
        // The alias must be non-empty and contain no whitespace, because it is written unescaped
        // into a form field.
        require(Regex("\\S+").matches(alias)); val output = ByteArrayOutputStream()
        fun field(name: String, value: String) = output.writeText("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        field("model", alias); language.serverHint?.let { field("language", it) }; field("response_format", "json")
        output.writeText("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"dictation.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
        // 44-byte WAV header for 16 kHz mono 16-bit PCM, followed by the samples
        val dataBytes = pcm.size * 2; val wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        // Byte rate 32,000 is 16,000 samples times 2 bytes, and the RIFF size is 36 plus the data
        // size; for example, 1,000 samples give 2,000 data bytes and a RIFF size of 2,036.
        wav.put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(dataBytes)
        pcm.forEach { wav.putShort(it) }; output.write(wav.array()); output.writeText("\r\n--$boundary--\r\n")
        return output.toByteArray()
    }

    private fun ByteArrayOutputStream.writeText(text: String) = write(text.toByteArray(Charsets.UTF_8))
}
