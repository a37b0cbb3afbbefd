/*
 * Keeps the app's self-update flow: it fetches a signed release catalog for the selected channel,
 * downloads the chosen APK into a cache folder, and checks its size, hash, package, version and
 * signer before marking it ready. Progress is stored as a string state in shared preferences, and
 * the observer is told about each change on the main thread. All network work goes through run,
 * which allows one job at a time on a single-thread executor and tags each job with a token from a
 * counter. Cancelling, switching channel or starting a new job moves the counter, so older jobs
 * stop and their results are dropped. initialize should run at startup to repair states left by a
 * killed process or a replaced app.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * When networkCheck is given, it replaces the connectivity and Wi-Fi policy check, and key is used
 * to decode and verify every catalog.
 */
internal class AppUpdateClient(
    context: Context,
    val prefsName: String = "appUpdates",
    private val transport: AppUpdateTransport = WebsiteUpdateTransport(),
    private val key: ByteArray = Base64.getDecoder().decode(AppUpdateTrust.PUBLIC_KEY),
    private val networkCheck: (() -> Boolean)? = null,
) {

            companion object {
                /**
                 * Turns each byte into two lowercase hex digits, so byte -1 becomes "ff" and 10
                 * becomes "0a"; the hash and certificate comparisons rely on this exact form.
                 */
                fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
            }

    /**
     * Only the application context is kept, because this client outlives any single screen.
     */
    val context = context.applicationContext
    val prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    /**
     * The folder is named after prefsName and is created when the client is built, so the apk and
     * part paths can be written to at once.
     */
    val directory = File(this.context.cacheDir, prefsName).apply { mkdirs() }
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The operation counter: each new job or cancel increases it, and a job stays valid only while
     * the counter still equals the token it started with.
     */
    private val epoch = AtomicLong()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set under the lock when a job starts, and cleared either by cancel or by a finishing job
     * whose token is still current.
     */
    @Volatile
    var busy = false
        private set

    @Volatile
    var received = 0L
        private set

    @Volatile
    var total = 0L
        private set

    /**
     * Called on the main thread through emit; it may be replaced at any time, because it is read
     * when the posted task runs.
     */
    var observer: (() -> Unit)? = null

    val apk: File
        get() = File(directory, "update.apk")

    /**
     * The download is written here and renamed to apk only after it passes every check, so apk
     * never holds a partial file.
     */
    private val part: File
        get() = File(directory, "update.part")

    /**
     * Callers can save this value and later pass it to cancelIfToken, so they only stop the job
     * they started.
     */
    val operationToken: Long
        get() = epoch.get()

    val installed: PackageInfo
        get() = context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * Without a stored choice, the channel comes from the installed version name, so it can change
     * when the app updates until initialize stores it.
     */
    val channel: String
        get() = prefs.getString("channel", null) ?: AppUpdatePolicy.defaultChannel(
            installed.versionName.orEmpty()
        )

    val state: String
        get() = prefs.getString("state", "IDLE")!!

    val wifiOnly: Boolean
        get() = prefs.getBoolean("wifiOnly", true)

    val autoCheck: Boolean
        get() = prefs.getBoolean("autoCheck", true)

    val autoDownload: Boolean
        get() = prefs.getBoolean("autoDownload", false)

    private fun emit() {
        main.post { observer?.invoke() }
    }

    fun status(value: String) {
        prefs.edit().putString("state", value).apply()
        emit()
    }

    fun initialize(replaced: Boolean = false) {
        if (!prefs.contains("channel")) {
            prefs.edit()
                .putString(
                    "channel",
                    AppUpdatePolicy.defaultChannel(installed.versionName.orEmpty())
                )
                .commit()
        }
        if (AppUpdates.initialized && AppUpdates.client === this) {
            AppUpdateInstaller.reconcile(context)
        }
        // A state saved while a job ran means the process died during that job, so the leftover
        // partial file is removed.
        if (state in setOf("CHECKING", "DOWNLOADING", "STAGING")) {
            part.delete()
            status("INTERRUPTED")
        }
        val version = installed.longVersionCode
        // With no stored value, the current version is used, so the first run does not count as an
        // update.
        val stored = prefs.getLong("installedVersion", version)
        if (replaced || version != stored) {
            // After the app is replaced, the old catalog, session and files describe the previous
            // version and are thrown away.
            cancel()
            apk.delete()
            part.delete()
            prefs.edit().putBoolean("readinessPending", true)
                .remove("catalog").remove("session").apply()
            status("UPDATED")
        }
        // This runs after UPDATED may have been set, so an install that was waiting only returns
        // to CONFIRM if the app version did not change.
        if (state in setOf("INSTALLING", "CONFIRM")) status("CONFIRM")
        prefs.edit().putLong("installedVersion", version).apply()
    }

    fun settings(key: String, value: Boolean) {
        require(key in setOf("autoCheck", "autoDownload", "wifiOnly"))
        prefs.edit().putBoolean(key, value).apply()
        // Turning wifiOnly on or autoDownload off stops any running job, whether it is a check or
        // a download.
        if (((key == "wifiOnly" && value) || (key == "autoDownload" && !value)) && busy) cancel()
        AppUpdateJobs.schedule(context)
        // Uses only the cached catalog; no network request is made here.
        if (autoDownload && !busy) {
            val release = candidate()
            if (release != null && !downloaded(release)) AppUpdateJobs.download(context)
        }
        emit()
    }

    @Synchronized
    fun switchChannel(value: String) {
        require(value in setOf("beta", "stable"))
        // Nothing happens if the channel is already selected or the installer is busy.
        if (channel == value) return
        if (AppUpdateInstaller.busy) return
        cancel()
        apk.delete(); part.delete()
        // Removing downloadedCode makes downloaded() return false for any file from the old
        // channel.
        prefs.edit().putString("channel", value).remove("catalog")
            .remove("downloadedCode").apply()
        status("IDLE")
    }

    fun networkAllowed(): Boolean {
        if (networkCheck != null) return networkCheck.invoke()
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // With no active network, capabilities is null, so the policy receives false for both
        // validated and Wi-Fi.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return AppUpdatePolicy.downloadAllowed(
            wifiOnly,
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
        )
    }

    /**
     * Decodes and checks the cached catalog on every call; a missing catalog or any error,
     * including a failed signature check, gives null.
     */
    fun candidate(): AppUpdateRelease? = try {
        val text = prefs.getString("catalog", null) ?: return null
        val catalog = AppUpdateCatalogCodec.decode(text.toByteArray(), key)
        AppUpdatePolicy.candidate(
            catalog, channel, context.packageName, installed.longVersionCode,
            Build.VERSION.SDK_INT, System.currentTimeMillis() / 1000,
            prefs.getLong("issued_$channel", 0L),
        )
    } catch (_: Throwable) { null }

    // Runs the action on the executor under a fresh operation token; a newer token or a channel switch invalidates it.
    private fun run(
        state: String,
        done: () -> Unit,
        action: (Long, String) -> Unit,
    ): Boolean {
        // Checking busy and setting it happen under the same lock, so two callers cannot both
        // start a job.
        synchronized(this) {
            if (busy || AppUpdateInstaller.busy) {
                done()
                return false
            }
            val token = epoch.incrementAndGet()
            // The channel is read now, so a later switch makes valid fail for this job.
            val selected = channel
            busy = true
            status(state)
            executor.execute {
                try {
                    try {
                        action(token, selected)
                    } catch (_: Exception) {
                        // A failure is reported only if the job is still current; cancelled or
                        // replaced jobs fail without changing the state.
                        synchronized(this) {
                            if (valid(token, selected)) {
                                status(if (state == "CHECKING") "CHECK_FAILED" else "DOWNLOAD_FAILED")
                            }
                        }
                    }
                } finally {
                    // Runs after success too; after a successful rename the part file no longer
                    // exists, so deleting it does nothing.
                    transport.close()
                    part.delete()
                    // If cancel already moved the counter, busy is left alone, because cancel owns
                    // it now or a newer job may.
                    synchronized(this) { if (epoch.get() == token) { busy = false; emit() } }
                    done()
                    // A check that ends in AVAILABLE starts a download when autoDownload is on.
                    if (epoch.get() == token && autoDownload) {
                        val release = candidate()
                        if (
                            release != null && !downloaded(release) &&
                            this.state == "AVAILABLE"
                        ) {
                            AppUpdateJobs.download(context)
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Interruption counts too, so executor.shutdownNow in close also ends a running loop.
     */
    private fun valid(token: Long, selected: String) =
        epoch.get() == token && channel == selected && !Thread.currentThread().isInterrupted

    @Synchronized
    fun cancel() {
        if (AppUpdateInstaller.busy) return
        epoch.incrementAndGet()
        // Closing the transport can unblock a read in progress; the loop then sees the changed
        // counter and leaves.
        transport.close()
        busy = false
        status("CANCELLED")
    }

    @Synchronized
    fun cancelIfToken(token: Long) { if (busy && epoch.get() == token) cancel() }

    fun check(done: () -> Unit = {}): Boolean = run("CHECKING", done) { token, selected ->
        prefs.edit().putLong("lastAttempt", System.currentTimeMillis()).apply()
        // The deadline is tested only between reads, so a single read that blocks can run past it.
        val deadline = SystemClock.elapsedRealtime() + 30_000
        val bytes = transport.open(AppUpdateTrust.catalogUrl(selected)).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            var complete = false
            while (valid(token, selected) && SystemClock.elapsedRealtime() < deadline) {
                val count = input.read(buffer)
                if (count < 0) { complete = true; break }
                output.write(buffer, 0, count)
                require(output.size() <= AppUpdatePolicy.MAX_CATALOG)
            }
            // A loop that ends by cancel or timeout leaves complete false; this throws, and the
            // error handler decides whether CHECK_FAILED is shown.
            check(complete)
            output.toByteArray()
        }
        val catalog = AppUpdateCatalogCodec.decode(bytes, key)
        val release = AppUpdatePolicy.candidate(
            catalog, selected, context.packageName, installed.longVersionCode,
            Build.VERSION.SDK_INT, System.currentTimeMillis() / 1000,
            prefs.getLong("issued_$selected", 0L),
        )
        synchronized(this) {
            if (!valid(token, selected)) return@run
            // A release signed with a different certificate than the installed app makes the check
            // fail.
            if (release != null) require(release.certificateSha256 == installedCertificate())
            prefs.edit().putString("catalog", String(bytes))
                .putLong("issued_$selected", catalog.issuedAt)
                .putLong("lastCheck", System.currentTimeMillis()).apply()
            // READY means a file matching this release is already stored, so no new download is
            // needed.
            status(if (release == null) "CURRENT" else if (downloaded(release)) "READY" else "AVAILABLE")
        }
    }

    /**
     * All four must match: the file exists, its length, the stored version code and the stored
     * hash.
     */
    fun downloaded(release: AppUpdateRelease) =
        apk.isFile && apk.length() == release.bytes &&
            prefs.getLong("downloadedCode", 0L) == release.versionCode &&
            prefs.getString("downloadedHash", null) == release.sha256

    fun download(done: () -> Unit = {}): Boolean {
        if (AppUpdateInstaller.busy) {
            done()
            return false
        }
        val release = candidate()
        // Needs a cached catalog; with no candidate the state is CHECK_FAILED and no job starts.
        if (release == null) { status("CHECK_FAILED"); done(); return false }
        if (!networkAllowed()) { status("WAIT_WIFI"); done(); return false }
        return run("DOWNLOADING", done) { token, selected ->
            received = 0; total = release.bytes
            // Needs room for twice the size plus 10,000,000 bytes; a 50,000,000-byte release needs
            // more than 110,000,000 bytes free.
            check(directory.usableSpace > release.bytes * 2 + 10_000_000)
            val digest = MessageDigest.getInstance("SHA-256")
            var lastProgress = 0L
            val deadline = SystemClock.elapsedRealtime() + 15 * 60_000L
            transport.open(release.url).use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var complete = false
                    while (
                        valid(token, selected) && networkAllowed() &&
                        SystemClock.elapsedRealtime() < deadline
                    ) {
                        val count = input.read(buffer)
                        if (count < 0) { complete = true; break }
                        received += count
                        // Stops as soon as the server sends more bytes than the catalog lists.
                        check(received <= release.bytes)
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                        // Notifies the observer about once per 262,144 bytes instead of on every
                        // 64 KiB read.
                        if (received - lastProgress >= 256 * 1024) {
                            lastProgress = received
                            emit()
                        }
                    }
                    check(complete)
                }
            }
            require(received == release.bytes)
            require(hex(digest.digest()) == release.sha256)
            // Reads the file again and parses the package, so the file on disk is checked, not
            // only the data stream.
            verifyApk(part, release)
            synchronized(this) {
                // Under the lock, the job must still be current and the network allowed, so a
                // cancel or a switch to Wi-Fi-only cannot race the rename.
                check(valid(token, selected) && networkAllowed())
                apk.delete()
                check(part.renameTo(apk))
                prefs.edit()
                    .putLong("downloadedCode", release.versionCode)
                    .putString("downloadedHash", release.sha256)
                    .apply()
                status("READY")
            }
        }
    }

    /**
     * Throws on the first mismatch in size, hash, package name, exact version code, version newer
     * than installed, minimum SDK, signer count or signer certificate.
     */
    fun verifyApk(file: File, release: AppUpdateRelease) {
        require(file.length() == release.bytes)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(65536)
            while (true) {
                val n = it.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        require(hex(digest.digest()) == release.sha256)
        val downloaded = context.packageManager.getPackageArchiveInfo(
            file.path, PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: throw IllegalStateException("apk_parse")
        require(downloaded.packageName == context.packageName)
        require(downloaded.longVersionCode == release.versionCode)
        // Equal or lower version codes are rejected, so the same or an older build is never made
        // ready.
        require(downloaded.longVersionCode > installed.longVersionCode)
        require(downloaded.applicationInfo!!.minSdkVersion <= Build.VERSION.SDK_INT)
        val signers = downloaded.signingInfo?.apkContentsSigners
            ?: throw IllegalStateException("apk_signer")
        require(signers.size == 1)
        require(hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())) ==
            release.certificateSha256)
        // The signer must match both the catalog and the installed app.
        require(release.certificateSha256 == installedCertificate())
    }

    fun installedCertificate(): String {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
        )
        // Exactly one signer is accepted; a certificate rotation with several signers makes this
        // throw.
        val signers = packageInfo.signingInfo!!.apkContentsSigners
        require(signers.size == 1)
        return hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()))
    }

    fun maybeCheck() {
        // Waits at least 86,400,000 ms (24 hours) after the last attempt, which is recorded when a
        // check starts, even if it fails.
        if (autoCheck && System.currentTimeMillis() - prefs.getLong("lastAttempt", 0) > 86_400_000L) {
            // The done callback also runs when the check is refused because a job is busy.
            check { if (autoDownload && candidate() != null) AppUpdateJobs.download(context) }
        }
    }

    fun close() {
        cancel()
        // Interrupts the worker after cancel, so valid fails at once and the executor accepts no
        // new jobs.
        executor.shutdownNow()
    }

}
