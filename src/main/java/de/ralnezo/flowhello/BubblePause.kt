/*
 * Reports whether the bubble pause is running by comparing a stored elapsed-realtime deadline with
 * now.
 */
package de.ralnezo.flowhello

import android.content.SharedPreferences
import android.os.SystemClock

object BubblePause {
    const val KEY = "bubblePauseUntil"
    const val DURATION = 600_000L

    fun active(prefs: SharedPreferences): Boolean =
        remaining(prefs.getLong(KEY, 0), SystemClock.elapsedRealtime()) > 0

    /**
     * Any gap outside 1 ms to ten minutes yields 0.
     */
    fun remaining(until: Long, now: Long): Long = (until - now).takeIf { it in 1..DURATION } ?: 0
}
