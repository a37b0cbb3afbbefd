package de.ralnezo.flowhello

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Drops expired recent dictations when RecentDictations' alarm fires, and all of them when the clock is set. */
class HistoryExpiryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "de.ralnezo.flowhello.EXPIRE_HISTORY" -> RecentDictations.maintain(context)
            Intent.ACTION_TIME_CHANGED -> RecentDictations.maintain(context, clockChanged = true)
        }
    }
}
