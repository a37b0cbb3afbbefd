/*
 * Runs reply drafting or summarizing on a single background thread and posts the result back
 * through a main-thread Handler. submit admits one task at a time through the admitted flag, which
 * the task's done() clears however it ends. Inside the worker, a reply slot is reserved from
 * RefinerStandby and a replyInFlight preference is set, and both are undone in finally. A daemon
 * thread polls valid and cancels the task once it turns false.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs an answer draft off the main thread and hands the result back on the main thread.
 * [done] is not called when the Future is cancelled.
 */
object ReplyWork {
    private val main = Handler(Looper.getMainLooper())

    /** One reply task at a time: a gate, not a queue. */
    private val admitted = AtomicBoolean(false)
    /**
     * One core thread that stops after 20 idle seconds. The one-slot queue can hold the next task,
     * because done() clears admitted while the worker thread is still finishing the previous run.
     */
    private val pool = ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS, ArrayBlockingQueue(1)).apply {
        allowCoreThreadTimeOut(true)
    }

    fun start(
        context: Context,
        messages: List<String>,
        style: WritingStyle,
        intent: ReplyIntent = ReplyIntent.NEUTRAL,
        instruction: String? = null,
        tone: ReplyTone = ReplyTone.NEUTRAL,
        memory: List<String> = emptyList(),
        configuration: ReplyConfiguration = ReplyConfiguration(),
        valid: () -> Boolean = { true },
        done: (ReplyResult) -> Unit
    ): Future<*>? {
        // The routing plan is chosen on the caller's thread before submission. The worker then
        // gets a lambda that drafts locally with ReplyEngine.generate.
        val plan = LanRouting.plan(context, LanTask.REPLY)
        return submit(context, {
            plan.reply(messages, style, intent, instruction, tone, memory, configuration, valid) {
                ReplyResult.Draft(
                    ReplyEngine.generate(
                        context.applicationContext, messages, style, intent, instruction,
                        tone, memory, configuration, valid
                    )
                )
            }
        }, done, valid)
    }

    fun summary(
        context: Context,
        messages: List<String>,
        valid: () -> Boolean = { true },
        done: (ReplyResult) -> Unit
    ): Future<*>? = submit(context, {
        ReplyResult.Draft(ReplyEngine.summarize(context.applicationContext, messages))
    }, done, valid)

    private fun submit(
        context: Context,
        calculate: () -> ReplyResult,
        done: (ReplyResult) -> Unit,
        valid: () -> Boolean
    ): Future<*>? {
        // Returns null before touching the gate, so a blocked call never has to release admitted.
        if (AppUpdateInstaller.blocksWork(context)) return null
        // A second caller gets null while a task is admitted, the same result as a blocked call.
        if (!admitted.compareAndSet(false, true)) return null

        val applicationContext = context.applicationContext
        val callable = Callable<ReplyResult> {
            // Thrown before the try block, so releaseReply is skipped for a slot that was never
            // reserved. done() maps the resulting ExecutionException to REPLY_BUSY.
            if (!RefinerStandby.reserveReply()) throw ReplyFailure(SupportIssue.REPLY_BUSY)
            val prefs = applicationContext.getSharedPreferences("hello", Context.MODE_PRIVATE)
            try {
                // commit writes the flag synchronously before drafting starts, while clearing it
                // later uses asynchronous apply.
                prefs.edit().putBoolean("replyInFlight", true).commit()
                // Free idle speech resources before drafting.
                LocalSpeech.releaseIfIdle(true)
                if (!valid()) throw CancellationException()
                val result = calculate()
                // Thrown from the callable, this reaches done() wrapped in ExecutionException and
                // becomes a failure result. The posted callback still drops that result while
                // valid() returns false.
                if (!valid()) throw CancellationException()
                result
            } finally {
                prefs.edit().putBoolean("replyInFlight", false).apply()
                RefinerStandby.releaseReply()
            }
        }

        val work = object : FutureTask<ReplyResult>(callable) {
            override fun done() {
                admitted.set(false)
                // A cancelled task delivers nothing, but the gate was already reopened.
                if (isCancelled) return
                val result = try {
                    get()
                } catch (e: ExecutionException) {
                    ReplyResult.failure(e.cause)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    ReplyResult.failure(null)
                } catch (_: CancellationException) {
                    return
                }
                // Checks again on the main thread, because the task may be cancelled or become
                // invalid between completion and the posted run.
                main.post {
                    if (!isCancelled && valid()) done(result)
                }
            }
        }
        try {
            pool.execute(work)
        } catch (_: RejectedExecutionException) {
            // A rejected task never runs done(), so the gate must be reopened here.
            admitted.set(false)
            return null
        }
        // Polls every 200 ms until the task is done, treating a throwing valid() as invalid.
        // cancel(true) interrupts the worker thread.
        Thread({
            while (!work.isDone) {
                val valid = try {
                    valid()
                } catch (_: Throwable) {
                    false
                }
                if (!valid) {
                    work.cancel(true)
                    break
                }
                try {
                    Thread.sleep(200L)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "consierge-reply-revocation").apply { isDaemon = true }.start()
        // The caller can cancel this Future to suppress done.
        return work
    }
}
