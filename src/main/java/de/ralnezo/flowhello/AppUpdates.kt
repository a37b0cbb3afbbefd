/*
 * Holds one shared AppUpdateClient; initialize creates, starts and schedules it only once, and a
 * test client set beforehand makes initialize do nothing.
 */
package de.ralnezo.flowhello

import android.content.Context

internal object AppUpdates {
    lateinit var client: AppUpdateClient
        private set
    val initialized get() = ::client.isInitialized
    fun useTestClient(client: AppUpdateClient) { this.client = client }
    fun initialize(c: Context) { if (!::client.isInitialized) { client = AppUpdateClient(c); client.initialize(); AppUpdateJobs.schedule(c) } }
}
