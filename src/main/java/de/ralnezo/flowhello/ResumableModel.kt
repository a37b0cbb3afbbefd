package de.ralnezo.flowhello

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Properties

/**
 * A resumable partial download of one model file. The partial and its metadata sit beside the
 * target as .consierge-resume-* files, which ModelInstaller.cleanPartials removes after 7 days.
 */
internal class ResumableModel(
    private val target: File,
    private val url: String,
    private val sha256: String,
    private val maxBytes: Long,
) {
    private val partial = File(target.parentFile, ".consierge-resume-${target.name}.part")
    private val metadata = File(target.parentFile, ".consierge-resume-${target.name}.properties")

    /** Full size recorded by begin(); 0 when nothing is recorded. */
    var total = 0L
        private set

    /** Strong ETag or Last-Modified recorded by begin(); null means no Range request. */
    var validator: String? = null
        private set

    init {
        val record = Properties()
        // A record left for another url or hash is ignored, so the download starts over.
        if (runCatching { metadata.inputStream().use { record.load(it) } }.isSuccess &&
            record.getProperty("url") == url && record.getProperty("sha256") == sha256
        ) {
            total = record.getProperty("total")?.toLongOrNull() ?: 0L
            validator = record.getProperty("validator")
        }
    }

    /** Bytes already in the partial; 0 if none or if they do not fit the recorded total. */
    fun offset(): Long {
        val length = partial.length()
        return if (total in 1..maxBytes && length <= total) length else 0L
    }

    /**
     * Writes input from byte current on. At total the whole file is hashed and published; a
     * mismatch discards the partial. A stream that ends early leaves the partial for a resume.
     */
    fun append(
        input: InputStream,
        current: Long,
        total: Long,
        transfer: ModelTransfer,
        progress: (Long) -> Unit,
    ) {
        // Keeps cleanPartials from removing the metadata of a download still being resumed.
        metadata.setLastModified(System.currentTimeMillis())
        var count = current
        RandomAccessFile(partial, "rw").use { file ->
            file.setLength(current)
            file.seek(current)
            val buffer = ByteArray(256 * 1024)
            while (true) {
                transfer.check()
                val read = input.read(buffer)
                if (read < 0) break
                count += read
                if (count > total || count > maxBytes) throw ModelSizeFailure()
                file.write(buffer, 0, read)
                progress(count)
            }
            file.fd.sync()
        }
        if (count < total) throw IOException("Incomplete download")
        if (!ModelFilePublisher.valid(partial, sha256, transfer)) {
            clear()
            throw ModelChecksumFailure()
        }
        transfer.publish(partial, target)
        clear()
    }

    fun clear() {
        partial.delete()
        metadata.delete()
        total = 0L
        validator = null
    }

    /** Starts an empty partial and records validator, total, url and hash. */
    fun begin(validator: String?, total: Long) {
        check(target.parentFile!!.isDirectory || target.parentFile!!.mkdirs())
        FileOutputStream(partial).close()
        val record = Properties()
        record.setProperty("url", url)
        record.setProperty("sha256", sha256)
        record.setProperty("total", total.toString())
        validator?.let { record.setProperty("validator", it) }
        metadata.outputStream().use { record.store(it, null) }
        this.validator = validator
        this.total = total
    }

    companion object {
        private val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)")

        /** Accepts only "bytes offset-(total-1)/total" with total at most maxBytes. */
        fun rangeMatches(contentRange: String?, offset: Long, total: Long, maxBytes: Long): Boolean {
            val (start, end, size) = range.matchEntire(contentRange?.trim() ?: return false)
                ?.destructured ?: return false
            return start.toLongOrNull() == offset && end.toLongOrNull() == total - 1 &&
                size.toLongOrNull() == total && total <= maxBytes
        }
    }
}
