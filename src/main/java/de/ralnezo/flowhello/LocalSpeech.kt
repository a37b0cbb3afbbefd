/*
 * Keeps one offline transducer recognizer, built lazily from model files in app storage, and
 * decodes 16 kHz PCM with it. Every method synchronizes on the object, so decodes run one at a
 * time and a release cannot happen during a decode. `lastUse` is stamped by `prepare` and after
 * each decode. `releaseIfIdle` frees the recognizer after more than 60,000 ms without use, or at
 * once when forced, and the next decode builds it again.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.os.SystemClock
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import java.io.File
import java.util.concurrent.CancellationException

object LocalSpeech {
    private var recognizer: OfflineRecognizer? = null
    private var lastUse = 0L

    @Synchronized
    fun prepare(context: Context) {
        lastUse = SystemClock.elapsedRealtime()
        if (recognizer != null) return
        val base = File(context.filesDir, "ultra-c220037a")
        fun path(name: String) = File(base, name).let {
            // A missing or empty model file fails with `IllegalArgumentException` before any
            // recognizer is built.
            require(it.isFile && it.length() > 0)
            it.absolutePath
        }
        recognizer = OfflineRecognizer(
            assetManager = null,
            config = OfflineRecognizerConfig(
                modelConfig = OfflineModelConfig(
                    numThreads = 4,
                    transducer = OfflineTransducerModelConfig(
                        encoder = path("encoder.int8.onnx"),
                        decoder = path("decoder.int8.onnx"),
                        joiner = path("joiner.int8.onnx"),
                    ),
                    modelType = "nemo_transducer",
                    tokens = path("tokens.txt"),
                ),
            ),
        )
    }

    @Synchronized
    fun decode(context: Context, pcm: ShortArray): String {
        // The limit is 30 × 16,000 = 480,000 samples.
        require(pcm.size <= 30 * 16_000) { "ASR window exceeds 30 seconds" }
        // Interruption is checked before and after the decode; the decode itself is not stopped,
        // but its text is dropped.
        if (Thread.currentThread().isInterrupted) throw CancellationException()
        prepare(context)
        val recognizer = checkNotNull(recognizer)
        val stream = recognizer.createStream()
        try {
            // Samples are scaled by 1/32768, so -32768 becomes -1.0 and 16384 becomes 0.5.
            stream.acceptWaveform(FloatArray(pcm.size) { index -> pcm[index] / 32768f }, 16_000)
            recognizer.decode(stream)
            val text = recognizer.getResult(stream).text.trim()
            if (Thread.currentThread().isInterrupted) throw CancellationException()
            return text
        } finally {
            // The stream is freed even on failure, and the idle timer restarts from the end of the
            // decode.
            stream.release()
            lastUse = SystemClock.elapsedRealtime()
        }
    }

    @Synchronized
    fun releaseIfIdle(force: Boolean = false) {
        // With a last use at 100,000 ms, a check at 160,001 ms releases the recognizer.
        if (force || SystemClock.elapsedRealtime() - lastUse > 60_000) {
            recognizer?.release()
            recognizer = null
        }
    }
}
