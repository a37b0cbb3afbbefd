/*
 * Keeps the two JobScheduler jobs that AppUpdateJobService handles in line with the client's
 * autoCheck and autoDownload settings, and posts the update notification. schedule adds or cancels
 * the periodic check, and download queues a one-off download job. notify posts a single
 * notification that opens UpdatesActivity.
 */
package de.ralnezo.flowhello

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object AppUpdateJobs {
    const val CHECK = 7411
    const val DOWNLOAD = 7412

    fun schedule(c: Context) {
        val scheduler = c.getSystemService(JobScheduler::class.java)
        val client = AppUpdates.client
        if (!client.autoCheck) {
            scheduler.cancel(CHECK)
        } else if (scheduler.getPendingJob(CHECK) == null) {
            scheduler.schedule(
                JobInfo.Builder(CHECK, ComponentName(c, AppUpdateJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(24 * 60 * 60 * 1_000L)
                    .setPersisted(true)
                    .build()
            )
        }
        if (!client.autoDownload) scheduler.cancel(DOWNLOAD)
    }

    fun download(c: Context) {
        if (!AppUpdates.client.autoDownload) return
        // Reusing the DOWNLOAD id replaces any pending download job. Retries back off
        // exponentially from 60 s.
        c.getSystemService(JobScheduler::class.java).schedule(
            JobInfo.Builder(DOWNLOAD, ComponentName(c, AppUpdateJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()
        )
    }

    fun notify(c: Context) {
        // Returns without posting when the notification permission is not granted.
        if (c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
            != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = c.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("app-updates", c.getString(R.string.update_title), NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Request code CHECK with FLAG_UPDATE_CURRENT reuses one PendingIntent. The notification
        // id is also CHECK, so each new notice replaces the previous one.
        val intent = PendingIntent.getActivity(
            c, CHECK, Intent(c, UpdatesActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(c, "app-updates")
        manager.notify(
            CHECK,
            builder.setSmallIcon(R.drawable.ic_flow)
                .setContentTitle(c.getString(R.string.update_available))
                .setContentText(c.getString(R.string.update_notification))
                .setContentIntent(intent).setAutoCancel(true).build()
        )
    }
}
