/*
 * Refines dictated text on a single executor. `offer` sends growing PCM snapshots through decode
 * and edit in the background while recording goes on. `finish` or `finishText` then produces the
 * final `FinishedDictation`, and it reuses the last partial edit when its raw text matches.
 * Because `prepare` is the executor's first task, every later job runs after it and checks the
 * result through `ready`. The volatile flags and texts are shared between the caller thread and
 * the executor thread. `close` stops any unfinished edit and uses `returnWarm` only after a
 * completed edit, otherwise `release`, then shuts the executor down.
 */
package de.ralnezo.flowhello

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

internal class LiveDictation(
    private val decode: (ShortArray) -> String,
    private val prepare: () -> Unit,
    private val edit: (String, () -> Boolean) -> Refinement,
    private val interrupt: () -> Unit,
    private val release: () -> Unit,
    private val returnWarm: (() -> Unit)? = null,
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val partials: Boolean = true,
    private val mayEdit: (String) -> Boolean = { true },
    private val propagateEditErrors: Boolean = false,
) : AutoCloseable {
    // A `prepare` failure is caught and becomes false, so later jobs skip their decoding and
    // editing instead of failing.
    private val ready = executor.submit(Callable { runCatching(prepare).isSuccess })
    // At most one partial job is queued or running at a time; `offer` claims this flag and the
    // job's finally block or a rejected submission clears it.
    private val busy = AtomicBoolean()
    // Sample counts that only `offer` reads and writes: the length at the last submitted snapshot,
    // at the last loud read and at the last submitted speech point.
    private var lastSnapshot = 0
    private var lastSpeech = 0
    private var lastOfferedSpeech = 0
    // Samples read since the last loud read.
    private var quietSamples = 0
    // Last raw partial text and its edit; written on the executor and read by `finishText`'s
    // executor task, which reuses the edit when the final raw text is the same.
    private var previous: Pair<String, Refinement?>? = null

    // Raw text that a partial job is editing right now, or null; `finishText` compares it with the
    // final text to decide on `interrupt`.
    @Volatile private var workingText: String? = null
    @Volatile private var finalText: String? = null
    @Volatile private var closed = false
    @Volatile private var finishing = false
    // Set when `finishText` got a non-null edit; `close` then skips `interrupt` and hands the slot
    // back warm.
    @Volatile private var completed = false

    fun offer(currentPcm: ShortArray, pcmSize: Int, readSize: Int, amplitudeDb: Double) {
        if (!partials || closed || finishing) return
        // A read louder than -46 dB marks the current length as the last speech point; quieter
        // reads add their size to `quietSamples`.
        if (amplitudeDb > -46.0) {
            lastSpeech = pcmSize
            quietSamples = 0
        } else {
            quietSamples += readSize
        }
        // A snapshot is sent only when all gates pass. With a last snapshot at 20,000 and pcmSize
        // 33,000 after new speech and 3,200 quiet samples, grew is 13,000 ≥ 12,800 and breath
        // holds, so the job is queued.
        val words = lastSpeech != lastOfferedSpeech && pcmSize >= 20_000
        val grew = pcmSize - lastSnapshot >= 12_800
        val breath = quietSamples >= 3_200 ||
            pcmSize - lastSnapshot >= 48_000
        // `busy` is claimed last, so it is only taken when every gate has passed.
        if (!words || !grew || !breath || !busy.compareAndSet(false, true)) return
        lastSnapshot = pcmSize
        lastOfferedSpeech = lastSpeech
        // The copy lets the recorder keep writing into `currentPcm` while the job decodes.
        val snapshot = currentPcm.copyOf(pcmSize)
        try {
            executor.execute {
                try {
                    // `ready.get()` blocks until `prepare` has run.
                    if (finishing || closed || !ready.get()) return@execute
                    val raw = decode(snapshot)
                    if (finishing || closed || raw.isBlank() || !mayEdit(raw)) return@execute
                    // When the same raw text was already edited, the job does nothing more and
                    // keeps the cached pair.
                    if (raw != previous?.first) {
                        workingText = raw
                        // `edit` polls this check. It becomes true once the dictation is closed or
                        // `finishText` has set a different final text, so a stale partial can
                        // stop.
                        val cancelled = {
                            closed ||
                                finalText?.let { it != raw } == true
                        }
                        if (!cancelled()) previous = raw to edit(raw, cancelled)
                    }
                } catch (_: Exception) {
                    // Partial refinement is best effort; failures are ignored.
                } finally {
                    // Cleared on every exit, so `finishText` never interrupts a job that has
                    // already ended.
                    workingText = null
                    busy.set(false)
                }
            }
        } catch (_: RejectedExecutionException) {
            // When the executor refuses the job, for example after shutdown, the claim is dropped
            // again.
            busy.set(false)
        }
    }

    // `finishing` is set before decoding on the caller thread, so no new partial starts and queued
    // ones return early.
    fun finish(pcm: ShortArray): FinishedDictation {
        checkOpen()
        finishing = true
        return finishText(decode(pcm))
    }

    fun finishText(raw: String): FinishedDictation {
        checkOpen()
        finishing = true
        // This is set before the interrupt check so that a running partial's cancel check sees the
        // new final text.
        finalText = raw
        // `interrupt` is called only when a partial is editing different text; a matching partial
        // is left to finish so its result can be reused.
        if (workingText?.let { it != raw } == true) {
            interrupt()
        }
        // Text that `mayEdit` rejects is returned unedited with no refinement.
        if (!mayEdit(raw)) return FinishedDictation(raw, null, false)
        if (!propagateEditErrors) {
            // When errors are not propagated, a `DirectCorrection` result skips the model and is
            // returned as CHANGED.
            val changed = DirectCorrection.apply(raw)
            if (changed != null) {
                return FinishedDictation(raw, Refinement(changed, RefinementStatus.CHANGED), false)
            }
        }
        // When errors are propagated, text over MAX_TEXT or with any part longer than WINDOW
        // throws INPUT_LONG instead of coming back unedited.
        if (propagateEditErrors && (raw.length > LongTextCleanup.MAX_TEXT || raw
                .let(LongTextCleanup::parts)
                .any { it.length > LongTextCleanup.WINDOW })
        ) throw ReplyFailure(SupportIssue.INPUT_LONG)
        if (raw.isBlank() || raw.length > LongTextCleanup.MAX_TEXT || closed) return FinishedDictation(raw, null, false)
        // This waits behind any queued partial job on the executor. The task's own failure is
        // rethrown unwrapped, so a cancellation or edit error keeps its type.
        val result = try { executor.submit(Callable {
                checkOpen()
                val cached = previous
                // A cached partial for the same text is returned without editing again; this is
                // the only path that passes true.
                if (cached?.first == raw) return@Callable FinishedDictation(raw, cached.second, true)
                if (closed || !ready.get()) return@Callable FinishedDictation(raw, null, false)
                // `refine` lets edit errors escape. `refineLocal` failures become a null edit,
                // except cancellation and interruption: interruption restores the flag and is
                // rethrown as a `CancellationException` with the cause attached.
                val edited = if (propagateEditErrors) {
                    LongTextCleanup.refine(raw, { closed }, edit)
                } else try {
                    LongTextCleanup.refineLocal(raw, { closed }, edit)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw CancellationException().apply { initCause(failure) }
                } catch (_: Exception) {
                    null
                }
                FinishedDictation(raw, edited, false)
        }).get() } catch (failure: ExecutionException) { throw failure.cause ?: failure }
        // If `close` happened while waiting, the caller gets a `CancellationException` instead of
        // the result.
        checkOpen()
        completed = result.edited != null
        return result
    }

    private fun checkOpen() {
        // An interrupted thread counts as cancelled too; `isInterrupted` leaves the flag set.
        if (closed || Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }

    // Together with the `closed` check, synchronization makes the release steps run at most once.
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // Any edit still running is stopped unless an edit already completed.
        if (!completed) interrupt()
        previous = null
        (returnWarm?.takeIf { completed } ?: release)()
        // Jobs still queued are not cancelled; they see `closed` and return early or throw.
        executor.shutdown()
    }

    companion object {
        /**
         * Routes other than PHONE_ONLY get a cleanup-only instance without partials, which
         * propagates errors only for LAN_ONLY. Otherwise a standby slot is used, with partials
         * only for the QWEN model type. Both variants edit only text classified as German.
         */
        fun local(
            context: Context,
            language: DictationLanguage = DictationLanguage.from(
                context.getSharedPreferences("hello", Context.MODE_PRIVATE),
            ),
        ): LiveDictation {
            val plan = LanRouting.plan(context, LanTask.CLEANUP)
            if (plan.route != LanRoute.PHONE_ONLY) {
                val lanOnly = plan.route == LanRoute.LAN_ONLY
                return LiveDictation(
                    decode = { pcm -> LocalSpeech.decode(context, pcm) },
                    prepare = {},
                    edit = plan::cleanup,
                    interrupt = {},
                    release = {},
                    partials = false,
                    mayEdit = { DictationLanguagePolicy.textLanguage(it, language) == TextLanguage.GERMAN },
                    propagateEditErrors = lanOnly,
                )
            }
            // The slot acquired here is given back by `close`, as reusable only after a completed
            // edit.
            val slot = RefinerStandby.acquire(context)
            val model = slot.model
            return LiveDictation(
                decode = { pcm -> LocalSpeech.decode(context, pcm) },
                prepare = slot::awaitReady,
                edit = model::refine,
                interrupt = model::interruptRequest,
                release = { RefinerStandby.release(slot, reusable = false) },
                returnWarm = { RefinerStandby.release(slot, reusable = true) },
                partials = model.type == RefinerModel.QWEN,
                mayEdit = { DictationLanguagePolicy.textLanguage(it, language) == TextLanguage.GERMAN },
            )
        }
    }
}
