package de.ralnezo.flowhello

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Cuts a local take into windows of at most 30 s and recognizes the finished windows in order on
 * one background thread, so capture keeps reading while earlier windows decode.
 */
class SegmentedDictation(
    private val recognize: (ShortArray) -> String,
    private val onTranscript: (String) -> Unit,
) {
    private val executor = Executors.newSingleThreadExecutor()
    // LocalSpeech.decode refuses windows over 30 s, so a window is cut at 480,000 samples at the
    // latest.
    private val buffer = ShortArray(30 * 16_000)
    // Windows not yet recognized; close zeroes them, since the take's audio is held only here.
    private val windows = mutableListOf<ShortArray>()
    private val results = mutableListOf<Future<String>>()
    // Texts recognized so far, touched only by the background thread.
    private val texts = mutableListOf<String>()
    private var total = 0
    private var closed = false

    /** Samples in the current window, not yet flushed. */
    var segmentSamples = 0
        private set

    /** True once the take holds the local limit of 300 s. */
    val full get() = total >= DictationService.LOCAL_RECORDING_SECONDS * 16_000

    /** Copies samples[0 until count]; the caller reuses its buffer. */
    @Synchronized
    fun offer(samples: ShortArray, count: Int) {
        var start = 0
        while (!closed && start < count) {
            val length = minOf(count - start, buffer.size - segmentSamples)
            samples.copyInto(buffer, segmentSamples, start, start + length)
            segmentSamples += length
            total += length
            start += length
            if (segmentSamples == buffer.size) flush()
        }
    }

    /** Hands the current window to the background thread; onTranscript then gets the text so far. */
    @Synchronized
    fun flush() {
        if (closed || segmentSamples == 0) return
        val window = buffer.copyOf(segmentSamples)
        buffer.fill(0, 0, segmentSamples)
        segmentSamples = 0
        windows += window
        results += executor.submit(Callable {
            try {
                recognize(window).trim().also { text ->
                    if (text.isNotEmpty()) {
                        texts += text
                        onTranscript(texts.joinToString(" "))
                    }
                }
            } finally {
                window.fill(0)
                synchronized(this) { windows.remove(window) }
            }
        })
    }

    /**
     * Recognizes the rest and waits for every window; returns their texts in order, joined by
     * spaces, or throws the first recognition failure.
     */
    fun finish(): String {
        flush()
        val pending = synchronized(this) {
            if (closed) throw CancellationException()
            results.toList()
        }
        return pending.map {
            try {
                it.get()
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }.filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Cancels pending recognition and zeroes the held audio; later calls do nothing. */
    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        results.forEach { it.cancel(true) }
        executor.shutdown()
        buffer.fill(0)
        windows.forEach { it.fill(0) }
        windows.clear()
    }
}
