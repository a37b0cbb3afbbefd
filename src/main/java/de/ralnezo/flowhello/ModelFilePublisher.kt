/*
 * Verifies and writes model files by SHA-256. valid hashes an existing file in 256 KiB chunks.
 * copy streams input into a ".part" file beside the target, enforcing a size cap and a free-space
 * margin and hashing as it goes. It then syncs the file and passes it to transfer.publish.
 * transfer.check runs before every read, so a transfer can be stopped between chunks, and the
 * temporary file is deleted on every exit path.
 */
package de.ralnezo.flowhello

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

object ModelFilePublisher {
  fun valid(file: File, expected: String, transfer: ModelTransfer): Boolean {
    if (!file.isFile) return false
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use {
      val buffer = ByteArray(256 * 1024)
      while (true) {
        transfer.check()
        val count = it.read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
      }
    }
    // Produces lowercase hex, so expected must be the 64-character lowercase digest.
    return digest.digest().joinToString("") { b -> "%02x".format(b) } == expected
  }

  fun copy(
    input: InputStream,
    target: File,
    expected: String,
    maxBytes: Long,
    transfer: ModelTransfer,
    progress: (Long) -> Unit = {}
  ) {
    transfer.check()
    // Throws IllegalStateException if the directory is missing and cannot be created.
    check(target.parentFile!!.isDirectory || target.parentFile.mkdirs())
    val temporary = File.createTempFile(".consierge-model-", ".part", target.parentFile)
    try {
      FileOutputStream(temporary).use { output ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(256 * 1024)
        var total = 0L
        while (true) {
          transfer.check()
          val count = input.read(buffer)
          if (count < 0) break
          total += count
          if (total > maxBytes) throw ModelSizeFailure()
          // Each chunk requires its own size plus 16 MiB free; a full 256 KiB chunk needs 16.25
          // MiB.
          if (target.parentFile!!.usableSpace < count + 16L * 1024 * 1024) throw ModelSpaceFailure()
          output.write(buffer, 0, count)
          digest.update(buffer, 0, count)
          progress(total)
        }
        // A mismatch throws before sync and publish, so a bad file never reaches the target.
        if (digest.digest().joinToString("") { b -> "%02x".format(b) } != expected) throw ModelChecksumFailure()
        output.fd.sync()
      }
      transfer.publish(temporary, target)
    } finally {
      // Runs on success and on failure, so no partial or rejected file remains.
      temporary.delete()
    }
  }
}
