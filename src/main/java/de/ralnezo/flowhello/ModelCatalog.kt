/*
 * Lists the model files to fetch, each with a relative path, an expected SHA-256, a byte cap and
 * an optional source URL. Four speech files share one pinned base URL and a common folder prefix.
 * Two refiner files follow, and only one of them carries a URL. all merges every entry, and
 * speechPresent gives a quick on-disk check for the speech set.
 */
package de.ralnezo.flowhello

import java.io.File

object ModelCatalog {
  data class Asset(val path: String, val sha256: String, val maxBytes: Long, val url: String? = null)

  private const val ASR =
    "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-ultra-int8/resolve/c220037af473ab14363e57a4f5ef21f8a3d68990/"

  val speech = listOf(
    speech("encoder.int8.onnx", "b43072e1b721f18a3df03fcfeb763ff7c4debdf29843598a3aba2f703e2780a3", 1_000_000_000L),
    speech("decoder.int8.onnx", "1fab98fe6c12aded87d2da66272cc9e148d0a0044ce3850a12fe56302ec4a922", 100_000_000L),
    speech("joiner.int8.onnx", "8a71aaccfdba3d451775507a889afd2257d2e754463fd81095a8c8f290f924c2", 100_000_000L),
    speech("tokens.txt", "d58544679ea4bc6ac563d1f545eb7d474bd6cfa467f0a6e2c1dc1c7d37e3c35d", 10_000_000L)
  )

  val qwen = Asset(
    path = "refiner/qwen.gguf",
    sha256 = "3605803b982cb64aead44f6c1b2ae36e3acdb41d8e46c8a94c6533bc4c67e597",
    maxBytes = 3_500_000_000L,
    url = "https://huggingface.co/unsloth/Qwen3-4B-Instruct-2507-GGUF/resolve/a06e946bb6b655725eafa393f4a9745d460374c9/Qwen3-4B-Instruct-2507-Q4_K_M.gguf"
  )

  val spokenly = Asset(
    path = "refiner/spokenly4.gguf",
    sha256 = "cb9ee918870896c4917c7913027da9519692f11c72da310f7def32a3899db9da",
    maxBytes = 3_500_000_000L
  )

  val all = speech + qwen + spokenly

  /**
   * For example, "tokens.txt" becomes the path "ultra-c220037a/tokens.txt" with the URL ASR +
   * "tokens.txt".
   */
  private fun speech(name: String, hash: String, limit: Long) =
    Asset("ultra-c220037a/$name", hash, limit, ASR + name)

  /**
   * Only checks that each file exists and is non-empty, without hashing; ModelFilePublisher.valid
   * does the digest check.
   */
  fun speechPresent(root: File) = speech.all { File(root, it.path).isFile && File(root, it.path).length() > 0L }
}
