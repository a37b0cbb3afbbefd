/*
 * Runs either a remote action or a phone action for a route, and checks for cancellation before
 * and after each one. If the remote action fails, the phone action takes over, except under
 * LAN_ONLY. There, I/O errors become a LAN-unavailable ReplyFailure and other errors pass through
 * unchanged. If the remote action is interrupted, the thread's interrupt flag is restored and a
 * CancellationException is thrown instead.
 */
package de.ralnezo.flowhello

import java.io.IOException
import java.util.concurrent.CancellationException

object LanFallback {
    private fun check(cancelled: () -> Boolean) {
        if (cancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }

    fun <T> execute(
        route: LanRoute,
        cancelled: () -> Boolean,
        remote: () -> T,
        phone: () -> T
    ): T {
        check(cancelled)
        // PHONE_ONLY never calls the remote action.
        if (route == LanRoute.PHONE_ONLY) return phone().also { check(cancelled) }
        return try {
            remote().also { check(cancelled) }
        } catch (error: Exception) {
            if (error is InterruptedException) {
                Thread.currentThread().interrupt()
                throw CancellationException("LAN work interrupted")
                    .apply { initCause(error) }
            }
            // Checked before a fallback is chosen, so a caller who cancelled during the remote
            // call does not go on to the phone action.
            check(cancelled)
            when {
                // CancellationException extends IllegalStateException, so it is caught above. It
                // is rethrown here so that it does not trigger the phone fallback.
                error is CancellationException -> throw error
                route == LanRoute.LAN_ONLY ->
                    throw if (error is IOException)
                        ReplyFailure(SupportIssue.LAN_UNAVAILABLE)
                    else error
                else -> phone().also { check(cancelled) }
            }
        }
    }
}
