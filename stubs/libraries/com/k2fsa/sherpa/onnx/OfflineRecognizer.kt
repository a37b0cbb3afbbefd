// Stand-in for the sherpa-onnx library, handing recognition to pocketsphinx (Debian packages
// pocketsphinx and pocketsphinx-en-us); only the members LocalSpeech calls.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class OfflineRecognizerResult(val text: String)

/**
 * The model files must exist, as the real library needs them; pocketsphinx recognizes with its own
 * en-us model instead. A missing pocketsphinx_continuous throws an IOException from decode.
 */
class OfflineRecognizer(assetManager: AssetManager? = null, val config: OfflineRecognizerConfig) {
    init {
        val model = config.modelConfig
        listOf(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner, model.tokens)
            .forEach { require(File(it).isFile) { "Missing model file $it" } }
    }

    fun createStream() = OfflineStream()

    /** Writes the stream's samples to a temporary 16-bit mono WAV and runs pocketsphinx on it. */
    fun decode(stream: OfflineStream) {
        val wav = File.createTempFile("sherpa-stand-in", ".wav")
        try {
            val data = stream.samples.size * 2
            val bytes = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            bytes.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(stream.sampleRate).putInt(stream.sampleRate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
            stream.samples.forEach { bytes.putShort((it * 32768f).toInt().coerceIn(-32768, 32767).toShort()) }
            wav.writeBytes(bytes.array())
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-samprate", stream.sampleRate.toString(), "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            try {
                // One line per utterance.
                val lines = process.inputStream.bufferedReader().use { it.readLines() }
                check(process.waitFor() == 0) { "pocketsphinx failed" }
                stream.text = lines.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
            } finally {
                process.destroy()
            }
        } finally {
            wav.delete()
        }
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}
}
