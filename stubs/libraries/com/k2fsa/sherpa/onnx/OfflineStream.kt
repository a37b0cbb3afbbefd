// Stand-in for the sherpa-onnx library, handing recognition to pocketsphinx (Debian packages
// pocketsphinx and pocketsphinx-en-us); only the members LocalSpeech calls.
package com.k2fsa.sherpa.onnx

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16_000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}
