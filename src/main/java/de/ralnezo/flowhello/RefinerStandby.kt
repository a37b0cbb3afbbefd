/*
 * Keeps at most one idle, pre-loaded WarmRefiner, loads models on a single loader thread and
 * closes an idle model after 60 seconds. Callers acquire a slot, wait on awaitReady and release
 * it; release either keeps the model warm or closes it. A reply reservation blocks preloading and
 * acquiring until releaseReply is called.
 */
package de.ralnezo.flowhello

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object RefinerStandby {
    private val loader = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private var idle: Slot? = null
    private var expiry: ScheduledFuture<*>? = null
    /**
     * clear() increments this, so a slot acquired before a clear is closed on release rather than
     * parked as idle.
     */
    private var generation = 0
    /**
     * Counts acquired slots that are not yet released; while it is non-zero, preload creates
     * nothing and reserveReply fails.
     */
    private var owners = 0
    private var replyReserved = false

    private fun create(context: Context): Slot {
        val application = context.applicationContext
        val model = RefinerModel.selected(context)
        val refiner = WarmRefiner(application, model)
        // prepare runs on the loader thread; awaitReady blocks on this future and rethrows a
        // failure as an ExecutionException.
        val ready = loader.submit { refiner.prepare() }
        return Slot(refiner, ready, generation)
    }

    @Synchronized fun preload(context: Context) {
        if (replyReserved) return
        discardMismatchedSlot(context)
        if (owners != 0) return
        if (idle == null) idle = create(context)
        scheduleExpiry()
    }

    @Synchronized fun acquire(context: Context): Slot {
        if (replyReserved) throw IllegalStateException("Antwortberechnung läuft noch.")
        discardMismatchedSlot(context)
        val slot = idle ?: create(context)
        idle = null
        expiry?.cancel(false)
        owners++
        return slot
    }

    /** Verwirft ein Warmmodell, das nicht mehr dem gewählten Modell entspricht. */
    private fun discardMismatchedSlot(context: Context) {
        val slot = idle ?: return
        if (slot.model.type != RefinerModel.selected(context)) clear()
    }

    @Synchronized fun release(slot: Slot, reusable: Boolean) {
        owners--
        if (reusable && slot.generation == generation && idle == null && owners == 0) {
            val model = slot.model
            idle = Slot(model, loader.submit { model.prepareInstruction() }, generation)
            scheduleExpiry()
        } else slot.model.close()
    }

    private fun scheduleExpiry() {
        expiry?.cancel(false)
        val slot = idle ?: return
        expiry = timer.schedule({
            synchronized(RefinerStandby) {
                // The identity check keeps a stale timer from closing a slot that was acquired or
                // replaced in the meantime.
                if (idle === slot) { idle = null; slot.model.close() }
            }
        }, 60, TimeUnit.SECONDS)
    }

    /** Reserviert die Antwortberechnung; solange sie reserviert ist, wird kein Korrekturmodell geladen. */
    fun reserveReply(): Boolean = synchronized(this) {
        // A reservation succeeds only when nothing is acquired; it then drops the idle model.
        if (replyReserved || owners != 0) return false
        replyReserved = true
        clear()
        true
    }

    @Synchronized fun releaseReply() { replyReserved = false }

    @Synchronized fun clear() {
        generation++
        expiry?.cancel(false)
        idle?.model?.close()
        idle = null
    }

    class Slot(
        val model: WarmRefiner,
        private val ready: Future<*>,
        val generation: Int
    ) { fun awaitReady() { ready.get() } }
}
