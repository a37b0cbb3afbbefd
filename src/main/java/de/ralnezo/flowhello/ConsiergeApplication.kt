/*
 * Application subclass whose startup sets up language, update handling and update readiness, then
 * runs dictation-history maintenance only when the history mode is DAY.
 */
package de.ralnezo.flowhello

import android.app.Application

class ConsiergeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLanguage.initialize(this)
        AppUpdates.initialize(this)
        AppUpdateReadiness.register(this)
        if (RecentDictations.mode(this) == HistoryMode.DAY) {
            RecentDictations.maintain(this)
        }
    }
}
