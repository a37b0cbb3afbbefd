// Stand-in for Play services' Task, as far as WorkbenchActivity uses it: the ML Kit stand-in
// (com.google.mlkit.vision.text) hands text recognition to the tesseract command and reports
// through this Task.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<TResult> { fun onSuccess(result: TResult) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

fun interface OnCompleteListener<TResult> { fun onComplete(task: Task<TResult>) }

/**
 * The outcome of background work. As in Play services, every listener runs on the main thread, in
 * the order it was added, also when added after the outcome is known.
 */
class Task<TResult> internal constructor() {
    private val main = Handler(Looper.getMainLooper())
    // Listeners waiting for the outcome; null once it is known.
    private var waiting: MutableList<Runnable>? = mutableListOf()
    private var result: TResult? = null
    private var exception: Exception? = null

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>) =
        whenDone { if (exception == null) listener.onSuccess(result as TResult) }

    fun addOnFailureListener(listener: OnFailureListener) = whenDone { exception?.let(listener::onFailure) }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>) = whenDone { listener.onComplete(this) }

    private fun whenDone(call: Runnable): Task<TResult> {
        synchronized(this) { waiting?.let { it += call; return this } }
        main.post(call)
        return this
    }

    /** Sets the outcome from any thread; the listeners added so far then run on the main thread. */
    internal fun finish(value: TResult?, error: Exception?) {
        val calls = synchronized(this) { result = value; exception = error; waiting!!.also { waiting = null } }
        main.post { calls.forEach(Runnable::run) }
    }
}
