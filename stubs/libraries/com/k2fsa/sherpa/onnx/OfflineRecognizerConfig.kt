// Stand-in for the sherpa-onnx library, handing recognition to pocketsphinx (Debian packages
// pocketsphinx and pocketsphinx-en-us); only the members LocalSpeech calls.
package com.k2fsa.sherpa.onnx

data class OfflineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "")

data class OfflineModelConfig(
    var transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    var numThreads: Int = 1,
    var modelType: String = "",
    var tokens: String = "",
)

data class OfflineRecognizerConfig(var modelConfig: OfflineModelConfig = OfflineModelConfig())
