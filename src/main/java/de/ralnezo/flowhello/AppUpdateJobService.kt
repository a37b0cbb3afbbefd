/*
 * Runs the periodic check job and the one-shot download job by starting a client operation with a
 * completion callback. It records the client's operationToken per job id so that completion and
 * stop apply only to the operation this job started. On completion it sends notifications, may
 * chain a download job and finishes without rescheduling. onStopJob cancels the operation by token
 * and asks to be rescheduled.
 */
package de.ralnezo.flowhello

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler

/** Owns an independently scheduled FlowHello check/download token. */
class AppUpdateJobService : JobService() {
    private val owned = mutableMapOf<Int, Long>()
    override fun onStartJob(p: JobParameters): Boolean {
        val client = AppUpdates.client
        if (client.busy || AppUpdateInstaller.busy) return false
        // Set only after check or download returns. The callback posts to the main looper, so it
        // runs after onStartJob has stored the token.
        var token = -1L
        val started: () -> Unit = {
            Handler(
                mainLooper
            ).post {
                // A callback whose token no longer matches is dropped, for example after onStopJob
                // removed the entry.
                if (owned[p.jobId] != token) return@post
                owned.remove(p.jobId)
                if (p.jobId == AppUpdateJobs.DOWNLOAD) {
                    if (client.state == "READY") AppUpdateJobs.notify(this)
                } else {
                    val release = client.candidate()
                    if (release != null && client.state in listOf("AVAILABLE", "READY")) {
                        val key = "notified_" + client.channel
                        // One key per channel holds the last notified versionCode, so each release
                        // is announced once per channel.
                        if (client.prefs.getLong(key, 0) != release.versionCode) {
                            AppUpdateJobs.notify(this)
                            client.prefs.edit().putLong(key, release.versionCode).apply()
                        }
                        if (client.autoDownload && !client.downloaded(release)) {
                            AppUpdateJobs.download(this)
                        }
                    }
                }
                jobFinished(p, false)
            }
        }
        val accepted = if (p.jobId == AppUpdateJobs.DOWNLOAD) {
            if (!client.autoDownload || client.candidate() == null) return false
            // With no allowed network, the job reports WAIT_WIFI and finishes with a reschedule
            // request, so the scheduler's backoff retries it.
            if (!client.networkAllowed()) {
                client.status("WAIT_WIFI")
                Handler(mainLooper).post { jobFinished(p, true) }
                return true
            }
            client.download(started)
        } else {
            if (!client.autoCheck) return false
            client.check(started)
        }
        if (accepted) {
            token = client.operationToken
            owned[p.jobId] = token
        }
        return accepted
    }

    override fun onStopJob(p: JobParameters): Boolean {
        owned.remove(p.jobId)?.let(AppUpdates.client::cancelIfToken)
        // Returning true asks the scheduler to run the job again later.
        return true
    }
}
