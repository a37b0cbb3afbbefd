package de.ralnezo.flowhello

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Cancellation token of one model check, download or import. cancel() comes from the UI thread
 * while the worker runs, so the shared state is guarded by the token's lock.
 */
class ModelTransfer {
    @Volatile
    private var cancelled = false

    /** The running connection or stream, closed by cancel() to abort a blocked read or connect. */
    private var resource: AutoCloseable? = null

    /** Throws ModelCancelled once cancelled, or when the worker thread has been interrupted. */
    fun check() {
        if (cancelled || Thread.currentThread().isInterrupted) throw ModelCancelled()
    }

    /** A resource attached after cancel() is closed at once. */
    fun attach(resource: AutoCloseable) {
        val late = synchronized(this) {
            if (!cancelled) this.resource = resource
            cancelled
        }
        if (late) close(resource)
    }

    @Synchronized
    fun detach() {
        resource = null
    }

    /** Replaces target with source in one atomic move, so a cancelled task never publishes. */
    @Synchronized
    fun publish(source: File, target: File) {
        check()
        Files.move(
            source.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /** Runs activate only if not cancelled; a cancel() cannot slip in between. */
    @Synchronized
    fun complete(activate: () -> Unit) {
        check()
        activate()
    }

    fun cancel() {
        val running = synchronized(this) {
            cancelled = true
            resource.also { resource = null }
        }
        running?.let(::close)
    }

    private fun close(resource: AutoCloseable) {
        try {
            resource.close()
        } catch (_: Exception) {
            // The transfer is cancelled either way.
        }
    }
}
