/*
 * Installs model files under root and keeps them verified against each catalog asset's sha256.
 * Missing or bad files are fetched over HTTPS with resumable byte ranges, or copied from a
 * caller's stream. ResumableModel keeps the partial data and its validator, and ModelFilePublisher
 * verifies and publishes the files. All work runs under one shared lock and first clears stale
 * partial files. The ModelTransfer is attached to each live connection or stream so that
 * cancelling can close it, and it is detached afterwards.
 */
package de.ralnezo.flowhello

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal class ModelInstaller(
    private val root: File,
    private val open: (URL) -> HttpsURLConnection = {
        it.openConnection() as HttpsURLConnection
    },
) {
    companion object {
        /**
         * Held in the companion, so it is shared by every instance. Because synchronized is
         * reentrant, starter can call importAsset and download while it already holds the lock.
         */
        private val installationLock = Object()
    }

    // Clears partials first, then reports the catalog paths whose files currently pass
    // verification.
    fun readiness(transfer: ModelTransfer): Set<String> = synchronized(
        installationLock,
    ) {
        cleanPartials()
        ModelCatalog.all
            .filter { ModelFilePublisher.valid(File(root, it.path), it.sha256, transfer) }
            .map { it.path }
            .toSet()
    }

    @JvmOverloads
    fun download(
        assets: List<ModelCatalog.Asset>,
        transfer: ModelTransfer,
        progress: (String, Long, Long) -> Unit,
        reinstall: Boolean = false,
    ) {
        synchronized(installationLock) {
            cleanPartials()
            for (asset in assets) {
                // Checking before each asset lets a cancellation stop the loop between files.
                transfer.check()
                val file = File(root, asset.path)
                val valid = ModelFilePublisher.valid(file, asset.sha256, transfer)
                // With reinstall set, a valid file is not deleted here but is fetched again.
                if (valid && !reinstall) continue
                if (!valid && file.exists() && !file.delete()) {
                    throw IOException("Invalid model cannot be removed")
                }
                val source = asset.url ?: throw IOException("No public download")
                val resume = ResumableModel(file, source, asset.sha256, asset.maxBytes)
                var current = resume.offset()
                // A fully downloaded partial only needs to be verified and published.
                if (current > 0L && current == resume.total) {
                    try {
                        // When the partial already holds total bytes, appending an empty stream
                        // lets ResumableModel verify and publish with no network call. If the
                        // checksum fails, current drops to 0, so connect sends no Range and the
                        // server's full body restarts the file.
                        resume.append(ByteArrayInputStream(ByteArray(0)), current, resume.total, transfer) {
                            progress(file.name, it, resume.total)
                        }
                        continue
                    } catch (failure: ModelChecksumFailure) {
                        current = 0L
                    }
                }
                // The stored validator goes out as If-Range. A server whose resource changed
                // answers 200 with the whole body instead of 206.
                var connection = connect(source, transfer, current, resume.validator)
                try {
                    // The requested range is no longer satisfiable, so start over.
                    if (connection.responseCode == 416) {
                        connection.disconnect()
                        transfer.detach()
                        resume.clear()
                        current = 0L
                        connection = connect(source, transfer, 0L, null)
                    }
                    val range = connection.responseCode == HttpURLConnection.HTTP_PARTIAL
                    val transferTotal: Long
                    if (range) {
                        transferTotal = resume.total
                        // A 206 is accepted only if a range was asked for, Content-Range matches,
                        // the validator is unchanged, and the length equals the remaining bytes.
                        // For example, with total 1000 and current 400 the length must be 600.
                        // Otherwise the partial is discarded.
                        if (current <= 0L || !ResumableModel.rangeMatches(
                                connection.getHeaderField("Content-Range"),
                                current,
                                transferTotal,
                                asset.maxBytes,
                            ) ||
                            validator(connection) != resume.validator ||
                            connection.contentLengthLong != transferTotal - current
                        ) {
                            resume.clear()
                            throw ModelSizeFailure()
                        }
                    } else {
                        // A full 200 body must declare a length in 1..maxBytes, so an unknown
                        // length of -1 fails. Resume state restarts with the new validator and
                        // total.
                        transferTotal = connection.contentLengthLong
                        if (transferTotal !in 1..asset.maxBytes) throw ModelSizeFailure()
                        current = 0L
                        resume.begin(validator(connection), transferTotal)
                    }
                    // Keep 32 MiB of headroom beyond the remaining bytes.
                    if (root.usableSpace < transferTotal - current + 32L * 1024L * 1024L) {
                        throw ModelSpaceFailure()
                    }
                    connection.inputStream.use { input ->
                        transfer.attach {
                            try {
                                connection.disconnect()
                            } finally {
                                input.close()
                            }
                        }
                        resume.append(input, current, transferTotal, transfer) { count ->
                            progress(file.name, count, transferTotal)
                        }
                    }
                } finally {
                    // Runs on success and on failure, so no connection or closer outlives this
                    // asset.
                    transfer.detach()
                    connection.disconnect()
                }
            }
        }
    }

    private fun validator(connection: HttpsURLConnection): String? {
        // Weak ETags are refused because If-Range needs a strong validator. Overlong values are
        // also dropped.
        val etag = connection.getHeaderField("ETag")?.takeUnless {
            it.startsWith("W/") || it.length > 512
        }
        if (etag != null) return etag
        // Falls back to Last-Modified. A null result leaves resume.validator null, so later
        // attempts send no Range.
        return connection.getHeaderField("Last-Modified")?.takeIf { it.length <= 128 }
    }

    fun importSpokenly(
        input: InputStream,
        transfer: ModelTransfer,
        progress: (String, Long, Long) -> Unit,
    ) {
        // Imports the fixed spokenly asset from the caller's stream.
        importAsset(input, ModelCatalog.spokenly, transfer, progress)
    }

    private fun importAsset(
        input: InputStream,
        asset: ModelCatalog.Asset,
        transfer: ModelTransfer,
        progress: (String, Long, Long) -> Unit,
    ) {
        synchronized(installationLock) {
            cleanPartials()
            val file = File(root, asset.path)
            // use closes the stream on every path, including the early return when the file is
            // already valid.
            input.use {
                transfer.attach(it)
                try {
                    if (ModelFilePublisher.valid(file, asset.sha256, transfer)) return
                    ModelFilePublisher.copy(
                        it,
                        file,
                        asset.sha256,
                        asset.maxBytes,
                        transfer,
                    ) { count -> progress(file.name, count, -1L) }
                } finally {
                    transfer.detach()
                }
            }
        }
    }

    fun starter(
        speech: List<ModelCatalog.Asset>,
        fast: ModelCatalog.Asset,
        openFast: () -> InputStream,
        transfer: ModelTransfer,
        progress: (String, Long, Long) -> Unit,
        activate: () -> Unit,
    ) {
        synchronized(installationLock) {
            transfer.check()
            // openFast is called only when the fast asset fails verification.
            if (!ModelFilePublisher.valid(File(root, fast.path), fast.sha256, transfer)) {
                importAsset(openFast(), fast, transfer, progress)
            }
            download(speech, transfer, progress)
            // Re-verifies every asset after the imports and downloads. activate is handed to
            // transfer.complete only if all of them pass.
            if ((speech + fast).any {
                    !ModelFilePublisher.valid(File(root, it.path), it.sha256, transfer)
                }
            ) {
                throw IllegalStateException("Check failed.")
            }
            transfer.complete(activate)
        }
    }

    private fun cleanPartials() {
        // Scans two subdirectories. A missing directory makes listFiles return null, which skips
        // it. Every model .part file is removed, and resume files only once older than seven days
        // (604,800,000 ms). A failed delete aborts the caller.
        for (scope in listOf("ultra-c220037a", "refiner")) {
            File(root, scope).listFiles()
                ?.filter {
                    (it.name.startsWith(".consierge-model-") && it.name.endsWith(".part")) ||
                        (
                            it.name.startsWith(".consierge-resume-") &&
                                System.currentTimeMillis() - it.lastModified() > 7L * 24L * 60L * 60L * 1000L
                            )
                }
                ?.forEach {
                    if (!it.delete()) throw IOException("Cannot clear incomplete download")
                }
        }
    }

    private fun connect(
        address: String,
        transfer: ModelTransfer,
        offset: Long = 0L,
        validator: String? = null,
    ): HttpsURLConnection {
        var url = URL(address)
        // Follows at most eight hops by hand so that each redirect target can be checked for
        // HTTPS.
        repeat(8) {
            transfer.check()
            if (url.protocol != "https") throw IOException("HTTPS required")
            val connection = open(url).apply {
                instanceFollowRedirects = false
                connectTimeout = 20_000
                readTimeout = 20_000
                // Identity encoding keeps Content-Length equal to the bytes written to disk.
                setRequestProperty("Accept-Encoding", "identity")
                // A Range is sent only with a validator, so an unvalidated partial is never
                // resumed blindly.
                if (offset > 0L && validator != null) {
                    setRequestProperty("Range", "bytes=$offset-")
                    setRequestProperty("If-Range", validator)
                }
            }
            // Each new attach lets cancellation disconnect the connection that is currently open.
            transfer.attach { connection.disconnect() }
            try {
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    307,
                    308,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    -> {
                        val location = connection.getHeaderField("Location")
                            ?: throw IOException("Missing redirect")
                        // Resolves a relative Location against the current URL.
                        url = URL(url, location)
                        if (url.protocol != "https") throw IOException("HTTPS required")
                        connection.disconnect()
                    }

                    HttpURLConnection.HTTP_OK,
                    HttpURLConnection.HTTP_PARTIAL,
                    416,
                    -> return connection.also { transfer.check() }

                    else -> throw IOException("HTTP ${connection.responseCode}")
                }
            } catch (failure: Exception) {
                connection.disconnect()
                throw failure
            }
        }
        throw IOException("Too many redirects")
    }
}
