/*
 * Runs one in-app update install at a time through the platform PackageInstaller. The lease is
 * held in two places: an in-memory staging flag, and a "session" id persisted in the client's
 * preferences. stage works on the main thread, then hands verification, session creation and the
 * APK copy to a single-thread worker, which posts back to the main thread to commit. result
 * handles the platform's status broadcast, and confirmPending launches the confirmation intent
 * that result saved. An epoch counter, bumped by stage and cancelPending, lets stale worker tasks
 * and posted callbacks see they were superseded and abandon their own session. reconcile clears
 * leftover sessions and statuses.
 */
package de.ralnezo.flowhello

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** Process-wide single-installation lease. */
object AppUpdateInstaller {
    @Volatile private var staging = false
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val epoch = AtomicLong()
    var foreground: UpdatesActivity? = null
    var pending: Intent? = null
        private set

    /**
     * True while the worker stages or while a session id is stored, so a committed session waiting
     * for the user still blocks other work.
     */
    val busy get() = staging || AppUpdates.client.prefs.getInt("session", -1) >= 0
    /**
     * Shows the lease toast and returns true when busy; run { true } turns the Unit from show()
     * into the Boolean result.
     */
    fun blocksWork(c: Context) = if (busy) Toast.makeText(
        c, c.getString(R.string.update_install_lease), Toast.LENGTH_LONG
    ).show().run { true } else false

    fun reconcile(c: Context) {
        // While staging is true the worker owns the session, so reconcile leaves everything alone.
        if (staging) return
        val client = AppUpdates.client
        val installer = c.packageManager.packageInstaller
        val stored = client.prefs.getInt("session", -1)
        // A STAGING status with no staging in progress means the worker that set it is gone, so
        // its session is abandoned if the platform still knows it.
        if (client.state == "STAGING") {
            if (stored >= 0 && installer.getSessionInfo(stored) != null) {
                if (runCatching { installer.abandonSession(stored) }.isSuccess) {
                    client.prefs.edit().remove("session").apply()
                    client.status("INTERRUPTED")
                } else {
                    // Keep the durable lease until platform ownership is actually gone.
                    client.status("INSTALLING")
                }
            } else {
                client.prefs.edit().remove("session").apply(); client.status("INTERRUPTED")
            }
        }
        // Abandons every other session this app owns. The stored id is read again here because the
        // branch above may have removed it.
        installer.mySessions
            .filter { it.sessionId != client.prefs.getInt("session", -1) }
            .filter { it.appPackageName == null || it.appPackageName == c.packageName }
            .forEach {
                runCatching { installer.abandonSession(it.sessionId) }
            }
        // Since && binds tighter than ||, two cases clear the lease. Example: stored is 12 but the
        // platform has no session 12. Or the state is CONFIRM or INSTALLING with no stored id.
        // Either way INSTALL_FAILED is set unless the state is already INTERRUPTED.
        if (stored >= 0 && installer.getSessionInfo(stored) == null ||
            (client.state in setOf("CONFIRM", "INSTALLING") && stored < 0)
        ) {
            pending = null; client.prefs.edit().remove("session").apply()
            if (client.state != "INTERRUPTED") client.status("INSTALL_FAILED")
        }
    }

    /** Install mutations must contend on the same object as session staging. */
    @Synchronized fun cancelPending(c: Context) {
        // Bumping the epoch first makes an in-flight worker or posted commit see a stale token and
        // abandon its own session.
        epoch.incrementAndGet(); pending = null; staging = false
        val client = AppUpdates.client
        val id = client.prefs.getInt("session", -1)
        // If the platform session still exists and abandoning it fails, the lease is kept and the
        // status stays INSTALLING instead of CANCELLED.
        if (id >= 0 && c.packageManager.packageInstaller.getSessionInfo(id) != null &&
            runCatching { c.packageManager.packageInstaller.abandonSession(id) }.isFailure
        ) { client.status("INSTALLING"); return }
        staging = false
        client.prefs.edit().remove("session").apply(); client.status("CANCELLED")
    }

    fun stage(a: UpdatesActivity) {
        val client = AppUpdates.client
        if (staging || client.busy || AppUpdateReadiness.busy()) {
            client.status("BUSY"); return
        }
        // Without permission to install unknown apps, opens the per-app settings screen and stops;
        // stage must be called again afterwards.
        if (!a.packageManager.canRequestPackageInstalls()) {
            a.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + a.packageName)
                )
            ); return
        }
        val release = client.candidate() ?: return client.status("CHECK_FAILED")
        if (!client.downloaded(release)) return client.status("DOWNLOAD_FAILED")
        // An active stored session means a commit is already under way; an inactive one is
        // abandoned before a new one is created.
        val stored = client.prefs.getInt("session", -1).takeIf { it >= 0 }
        if (stored != null) {
            val installer = a.packageManager.packageInstaller
            val owned = installer.getSessionInfo(stored)
            if (owned?.isActive == true) return client.status("INSTALLING")
            runCatching { installer.abandonSession(stored) }
            client.prefs.edit().remove("session").apply()
        }
        // token identifies this staging attempt; any later stage or cancelPending invalidates it.
        pending = null; staging = true; val token = epoch.incrementAndGet()
        client.status("STAGING")
        // Captured so that a channel switch during verification makes check throw, which goes to
        // the catch block and fails the attempt.
        val channel = client.channel
        worker.execute {
            var session: Int? = null
            try {
                client.verifyApk(client.apk, release)
                check(client.channel == channel)
                val installer = a.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                ).apply {
                    setAppPackageName(a.packageName); setSize(release.bytes)
                    // Requiring user action makes the platform report STATUS_PENDING_USER_ACTION,
                    // which result turns into a CONFIRM prompt.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                    setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
                }
                session = installer.createSession(params)
                // this is the installer object here, so this block contends with cancelPending. A
                // cancel that runs first is caught by the token check; a cancel that runs later
                // finds the stored id and abandons it.
                synchronized(this) {
                    if (epoch.get() != token) { installer.abandonSession(session); return@execute }
                    // Observe session ownership immediately, before staging can block.
                    client.prefs.edit().putInt("session", session).commit()
                }
                // Writes the whole APK as base.apk with its declared length, and fsyncs before the
                // streams close.
                installer.openSession(session).use { live ->
                    client.apk.inputStream()
                        .use { input ->
                            live.openWrite("base.apk", 0, release.bytes).use { output ->
                                input.copyTo(output); live.fsync(output)
                            }
                        }
                }
                val staged: Int = session
                // The commit runs on the main thread, where foreground is set and where
                // cancelPending and result are expected to run.
                main.post {
                    if (epoch.get() != token) {
                        runCatching { installer.abandonSession(staged) }
                        return@post
                    }
                    staging = false
                    // Abandon the staged session when this activity is no longer in front
                    // or the channel or readiness changed meanwhile.
                    if (foreground !== a || a.isFinishing || client.channel != channel ||
                        AppUpdateReadiness.busy()
                    ) {
                        runCatching { installer.abandonSession(staged) }
                        client.prefs.edit().remove("session").apply()
                        return@post client.status("BUSY")
                    }
                    client.prefs.edit().putInt("session", staged).apply()
                    // Using the session id as the request code gives each session its own
                    // PendingIntent; FLAG_MUTABLE lets the platform add the status extras that
                    // result reads.
                    val intent = PendingIntent.getBroadcast(
                        a, staged,
                        Intent(a, AppUpdateInstallReceiver::class.java)
                            .setAction("de.ralnezo.flowhello.UPDATE_RESULT"),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    )
                    if (runCatching {
                            installer.openSession(staged)
                                .use { it.commit(intent.intentSender) }
                        }.isSuccess) {
                        client.status("INSTALLING")
                    } else {
                        // The lease is cleared only if abandoning succeeds, matching reconcile and
                        // cancelPending.
                        if (runCatching { installer.abandonSession(staged) }.isSuccess) {
                            client.prefs.edit().remove("session").apply()
                        }
                        client.status("INSTALL_FAILED")
                    }
                }
            } catch (_: Exception) {
                // Any session created before the failure is abandoned. The main-thread cleanup
                // runs only if no newer stage or cancel happened, so it cannot clear a newer
                // lease.
                session?.let {
                    runCatching { a.packageManager.packageInstaller.abandonSession(it) }
                }
                main.post {
                    if (epoch.get() == token) {
                        staging = false
                        client.prefs.edit().remove("session").apply()
                        client.status("INSTALL_FAILED")
                    }
                }
            }
        }
    }

    /**
     * Runs only with a foreground activity and a saved intent. pending is cleared before the
     * launch, so each confirmation intent is used at most once.
     */
    fun confirmPending() {
        val a = foreground ?: return
        val intent = pending ?: return
        if (AppUpdateReadiness.busy()) return AppUpdates.client.status("BUSY")
        pending = null
        runCatching { a.startActivity(intent) }.onFailure {
            // cancelPending sets CANCELLED; INSTALL_FAILED replaces it only if the lease was
            // really released.
            cancelPending(a); if (!busy) AppUpdates.client.status("INSTALL_FAILED")
        }
    }

    fun result(c: Context, intent: Intent) {
        val client = AppUpdates.client
        // Drops broadcasts for any session other than the stored one. The defaults differ (-2
        // against -1), so a missing extra never matches even when no session is stored.
        if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) !=
            client.prefs.getInt("session", -1)
        ) return
        // A missing status extra counts as failure.
        when (intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )) {
            PackageInstaller.STATUS_SUCCESS -> {
                client.prefs.edit().remove("session").apply(); client.status("UPDATED")
            }

            // The session id stays stored, so busy remains true while the user is asked to
            // confirm.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                pending = intent.getParcelableExtra(
                    Intent.EXTRA_INTENT, Intent::class.java
                )
                client.status("CONFIRM")
                // Resume only with a foreground activity; confirmPending rechecks readiness.
                if (foreground != null) confirmPending()
            }

            else -> {
                pending = null; client.prefs.edit().remove("session").apply()
                client.status("INSTALL_FAILED")
            }
        }
    }
}
