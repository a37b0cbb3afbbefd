package de.ralnezo.flowhello

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the install session's result and hands it to AppUpdateInstaller on the main thread. */
class AppUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "de.ralnezo.flowhello.UPDATE_RESULT") AppUpdateInstaller.result(context, intent)
    }
}
