/*
 * Runs AppUpdateClient end to end against an in-process UpdateHost with its own key pair, covering
 * check, download, install, channel switch, scheduled jobs, and the catalog codec and policy on
 * their own. setUp gives the installed app the signer certificate, routes the client's connections
 * to the host, and swaps it into AppUpdates; tearDown closes it and puts back the client that was
 * there before. Catalog JSON is assembled by payload and release, publish posts it and sets what
 * the package parser reports for the downloaded file, and settle waits after each action because
 * checks and downloads run off the main thread.
 */
package de.ralnezo.flowhello

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.View
import example.updates.UpdateHost
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The updater against a stand-in update host (stubs/hosts/example/updates) whose signing key this run makes;
 * the app's own key and host are never used.
 */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = UpdateHost()
    /**
     * The installed app and the default APK are signed with these bytes; their SHA-256 is the
     * certificateSha256 each release announces by default.
     */
    private val certificate = Signature("Consierge release certificate".toByteArray())
    /**
     * A fixed seed gives the same 300,000 APK bytes on every run, so their size and hash stay
     * stable.
     */
    private val apk = Random(11).nextBytes(300_000)
    private lateinit var client: AppUpdateClient
    private lateinit var previous: AppUpdateClient

    @Before
    fun setUp() {
        // The platform's view of this app and of the APKs it is offered: one signer, the release certificate.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing(certificate)
        network(wifi = true)
        // Requests go through host::open, so release URLs never leave the process, and only
        // envelopes signed with the host's key verify.
        client = AppUpdateClient(app, transport = AppUpdateTransport(host::open), key = host.publicKey)
        // The previous client is saved before the swap so tearDown can restore it.
        previous = AppUpdates.client
        AppUpdates.useTestClient(client)
        // Initialized only after the swap, so the client starts up as the one AppUpdates uses.
        client.initialize()
    }

    /** The app's own client goes back in place for the tests that follow in this process. */
    @After
    fun tearDown() {
        client.close()
        AppUpdates.useTestClient(previous)
    }

    @Test
    fun checkOffersANewerSignedRelease() {
        publish(version = 2)
        val screen = updates()
        Screens.click(screen, screen.getString(R.string.update_check))
        settle()
        val texts = Screens.texts(screen)
        assertTrue(texts.toString(), screen.getString(R.string.update_available) in texts)
        assertTrue(texts.toString(), screen.getString(R.string.update_version, "2.0", 0) in texts)
        assertTrue("Faster dictation." in texts)
    }

    /** Opening the app checks for an update once the last attempt is over a day old, not before. */
    @Test
    fun homeChecksOnceADay() {
        publish(version = 2)
        val hour = 3_600_000L
        // A last attempt 23 hours ago is within a day, so opening home does not check and the
        // state stays IDLE.
        client.prefs.edit().putLong("lastAttempt", System.currentTimeMillis() - 23 * hour).commit()
        Screens.home(); settle()
        assertEquals("IDLE", client.state)
        // At 25 hours the day has passed, so opening home runs a check that finds version 2.
        client.prefs.edit().putLong("lastAttempt", System.currentTimeMillis() - 25 * hour).commit()
        Screens.home(); settle()
        assertEquals("AVAILABLE", client.state)
    }

    @Test
    fun checkRefusesForgedOldOrForeignCatalogs() {
        // Signed by a key the app does not hold.
        host.put("/updates/android/stable.json", UpdateHost().envelope(payload("stable", release(2)).toByteArray()))
        assertEquals("CHECK_FAILED", checked())
        assertNull(client.prefs.getString("catalog", null))
        // Signed, but not newer than the installed version 1.
        publish(version = 1)
        assertEquals("CURRENT", checked())
        assertNull(client.candidate())
        // Signed, newer, but built by another certificate than the installed app.
        host.publish("stable", payload("stable", release(2, certificate = sha("another signer".toByteArray()))))
        assertEquals("CHECK_FAILED", checked())
        // An older catalog after a newer one (rollback).
        publish(version = 2)
        assertEquals("AVAILABLE", checked())
        // Same version 2, but issued an hour earlier than the catalog already accepted, which
        // counts as a rollback.
        host.publish("stable", payload("stable", release(2), issued = now() - 3600))
        assertEquals("CHECK_FAILED", checked())
    }

    @Test
    fun downloadWaitsForWifiThenKeepsTheCheckedApk() {
        publish(version = 2)
        val screen = updates()
        Screens.click(screen, screen.getString(R.string.update_check))
        settle()
        // On a cellular network a download is held back: the screen says it waits for Wi-Fi and no
        // APK file is written.
        network(wifi = false)
        Screens.click(screen, screen.getString(R.string.update_download))
        settle()
        assertTrue(screen.getString(R.string.update_wait_wifi) in Screens.texts(screen))
        assertFalse(client.apk.exists())
        network(wifi = true)
        Screens.click(screen, screen.getString(R.string.update_download))
        settle()
        assertTrue(screen.getString(R.string.update_download_ready) in Screens.texts(screen))
        assertTrue(screen.getString(R.string.update_install) in Screens.texts(screen))
        // The kept file holds exactly the bytes the host served.
        assertArrayEquals(apk, client.apk.readBytes())
    }

    @Test
    fun downloadRefusesAnApkUnlikeItsRelease() {
        // The parser reports a correct version 2 for the file, so only the hash or size in each
        // case can make the download fail.
        archive(archive(2))
        val cases = listOf(
            release(2, sha = sha(apk.reversedArray())),      // other bytes than the catalog's hash
            release(2, size = apk.size - 1),                 // more bytes than announced
            release(2, size = apk.size + 1),                 // fewer bytes than announced
        )
        for (case in cases) {
            host.publish("stable", payload("stable", case))
            // The policy does not see the bytes, so each case passes the check and only the
            // download rejects it, leaving no file behind.
            assertEquals(case, "AVAILABLE", checked())
            client.download(); settle()
            assertEquals(case, "DOWNLOAD_FAILED", client.state)
            assertFalse(case, client.apk.exists())
        }
        // The bytes match, but the APK itself is another version or comes from another signer.
        publish(version = 2)
        // The catalog now matches the bytes, but the parser reports version 3, or version 2 from
        // another signer, for the downloaded file.
        for (archive in listOf(archive(3), archive(2, Signature("another signer".toByteArray())))) {
            archive(archive)
            assertEquals("AVAILABLE", checked())
            client.download(); settle()
            assertEquals("DOWNLOAD_FAILED", client.state)
            assertFalse(client.apk.exists())
        }
    }

    @Test
    fun installStagesCommitsAndFollowsTheInstaller() {
        val screen = downloaded()
        Screens.click(screen, screen.getString(R.string.update_install))
        // Staging runs in the background, so the wait is for the state to leave STAGING rather
        // than for busy to clear.
        settle { client.state != "STAGING" }
        // The client keeps its installer session id in its prefs under "session".
        val session = client.prefs.getInt("session", -1)
        assertEquals(app.packageName, app.packageManager.packageInstaller.getSessionInfo(session)!!.appPackageName)
        assertTrue(screen.getString(R.string.update_installing) in Screens.texts(screen))
        // Committed with the app's result PendingIntent, which the installer fills with the outcome.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == RESULT })
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // PENDING_USER_ACTION carries the platform's confirm intent in EXTRA_INTENT; the screen
        // starts it and asks the user to confirm.
        result(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(confirm.action, shadowOf(screen).nextStartedActivity.action)
        assertTrue(screen.getString(R.string.update_confirm) in Screens.texts(screen))
        result(session, PackageInstaller.STATUS_SUCCESS)
        assertTrue(screen.getString(R.string.update_updated) in Screens.texts(screen))
        // busy is cleared once the installer reports success.
        assertFalse(AppUpdateInstaller.busy)
    }

    @Test
    fun installFailuresEndTheLease() {
        val screen = downloaded(allowInstalls = false)
        // Without the unknown-sources grant, the install asks for it first.
        Screens.click(screen, screen.getString(R.string.update_install))
        // Without the grant the tap opens the unknown-sources settings and no session is created,
        // so the prefs still hold -1.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).nextStartedActivity.action)
        assertEquals(-1, client.prefs.getInt("session", -1))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Screens.click(screen, screen.getString(R.string.update_install))
        settle { client.state != "STAGING" }
        val session = client.prefs.getInt("session", -1)
        // A result for another session changes nothing; a failure of this one ends the lease.
        result(session + 1, PackageInstaller.STATUS_FAILURE)
        assertEquals("INSTALLING", client.state)
        result(session, PackageInstaller.STATUS_FAILURE)
        assertTrue(screen.getString(R.string.update_install_failed) in Screens.texts(screen))
        assertFalse(AppUpdateInstaller.busy)
    }

    @Test
    fun channelSwitchLeavesStableForBeta() {
        publish(version = 2)
        host.publish("beta", payload("beta", release(3)))
        val screen = updates()
        Screens.click(screen, screen.getString(R.string.update_check))
        settle()
        Screens.click(screen, screen.getString(R.string.update_channel))
        val menu = ShadowDialog.getLatestDialog()
        // The channel menu is a dialog; its beta entry is found by text and its first clickable
        // ancestor is clicked.
        val beta = Screens.find(menu.window!!.decorView, screen.getString(R.string.update_beta))!!
        generateSequence(beta) { it.parent as? View }.first { it.isClickable }.performClick()
        settle()
        assertEquals("beta", client.prefs.getString("channel", null))
        val texts = Screens.texts(screen)
        assertTrue(screen.getString(R.string.update_beta_detail) in texts)
        // After switching to beta, the version 2 offer from stable is no longer shown until beta
        // is checked.
        assertFalse(screen.getString(R.string.update_version, "2.0", 0) in texts)
        Screens.click(screen, screen.getString(R.string.update_check))
        settle()
        assertTrue(screen.getString(R.string.update_version, "3.0", 0) in Screens.texts(screen))
    }

    @Test
    fun switchesStoreAndScheduleTheirWork() {
        publish(version = 2)
        checked()
        val screen = updates()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Scheduling first means the switches below change real pending jobs.
        AppUpdateJobs.schedule(app) // as at app start
        // Rows read label, " · ", state; passing the current state finds the row and tapping it
        // flips that state.
        fun switch(label: Int, on: Boolean) = Screens.click(screen, screen.getString(label) + " · " + uiString(if (on) R.string.ui_on else R.string.ui_off))
        switch(R.string.update_auto_check, on = true)
        // Turning automatic checks off cancels the periodic CHECK job; turning them on again
        // schedules it anew.
        assertFalse(client.autoCheck)
        assertNull(scheduler.getPendingJob(AppUpdateJobs.CHECK))
        switch(R.string.update_auto_check, on = false)
        assertTrue(scheduler.getPendingJob(AppUpdateJobs.CHECK)!!.isPeriodic)
        switch(R.string.update_auto_download, on = false)
        assertTrue(client.autoDownload)
        assertNotNull(scheduler.getPendingJob(AppUpdateJobs.DOWNLOAD))
        network(wifi = false)
        // With Wi-Fi only on, a cellular network is not allowed; after switching it off the same
        // network is allowed.
        assertFalse(client.networkAllowed())
        switch(R.string.update_wifi, on = true)
        assertFalse(client.wifiOnly)
        assertTrue(client.networkAllowed())
    }

    @Test
    fun backgroundCheckNotifiesOncePerVersion() {
        publish(version = 2)
        // The notification is only posted with POST_NOTIFICATIONS granted.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        AppUpdateJobs.schedule(app)
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(AppUpdateJobs.CHECK)!!
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
        val notices = app.getSystemService(NotificationManager::class.java)
        // onStartJob returns true because the check goes on in the background; the service calls
        // jobFinished when it is done.
        assertTrue(service.onStartJob(parameters(job.id)))
        settle()
        // The notice uses the CHECK job id as its notification id, and its content intent opens
        // UpdatesActivity.
        val notice = shadowOf(notices).getNotification(AppUpdateJobs.CHECK)!!
        assertEquals(app.getString(R.string.update_available), notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(UpdatesActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
        assertTrue(shadowOf(service).isJobFinished)
        notices.cancelAll()
        // A second run finds the same version 2 and posts nothing, since it was already announced.
        assertTrue(service.onStartJob(parameters(job.id)))
        settle()
        assertNull(shadowOf(notices).getNotification(AppUpdateJobs.CHECK))
    }

    @Test
    fun readinessCardButtonsLeadOn() {
        // A pending readiness flag makes the home screen show the recovery banner that opens this
        // screen.
        client.prefs.edit().putBoolean("readinessPending", true).commit()
        val open = { Screens.follow(Screens.home()) { Screens.click(it, uiString(R.string.update_recovery_banner)) } }
        val screen = open()
        Screens.click(screen, screen.getString(R.string.update_open_accessibility))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        Screens.click(screen, screen.getString(R.string.update_open_models))
        assertEquals(ModelSetupActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Going home also finishes the readiness screen; only the done button clears the flag.
        Screens.click(screen, screen.getString(R.string.update_open_home))
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        val again = open()
        Screens.click(again, again.getString(R.string.update_readiness_done))
        assertFalse(client.prefs.getBoolean("readinessPending", true))
        assertTrue(again.isFinishing)
    }

    @Test
    fun catalogCodecTakesOnlyTheExactSignedPayload() {
        val payload = payload("stable", release(2)).toByteArray()
        val envelope = host.envelope(payload)
        assertEquals(2L, AppUpdateCatalogCodec.decode(envelope, host.publicKey).release!!.versionCode)
        // Takes the base64 signature text out of the envelope JSON, to attach it to a different
        // payload.
        val signature = String(envelope).substringAfter("\"signature\":\"").substringBefore('"')
        val base64 = Base64.getEncoder()
        val refused = listOf(
            // Another payload under this signature.
            """{"payload":"${base64.encodeToString(payload("stable", release(3)).toByteArray())}","signature":"$signature"}""".toByteArray(),
            ByteArray(0),
            // A well-formed envelope padded past 64 KiB.
            envelope + ByteArray(AppUpdatePolicy.MAX_CATALOG - envelope.size + 1) { ' '.code.toByte() },
            // A release that is not an object, and a payload without release.
            host.envelope(payload("stable", "\"2\"").toByteArray()),
            host.envelope("""{"schema":1,"channel":"stable","issuedAt":${now() - 60},"expiresAt":${now() + 60}}""".toByteArray()),
        )
        refused.forEach { assertThrows(Exception::class.java) { AppUpdateCatalogCodec.decode(it, host.publicKey) } }
        // A payload whose release is null decodes, with a null release.
        assertNull(AppUpdateCatalogCodec.decode(host.envelope(payload("stable", null).toByteArray()), host.publicKey).release)
        // A malformed key is a failed check, not an error.
        assertFalse(AppUpdatePolicy.authentic(payload, ByteArray(64), ByteArray(44)))
    }

    @Test
    fun policyRefusesStaleForeignOrUnsafeCatalogs() {
        // A fixed clock in seconds lets every time limit be tested exactly.
        val now = 1_700_000_000L
        val r = AppUpdateRelease(app.packageName, "stable", 2, "2.0", 33, "https://updates.example/apk/2.apk", 1000, "a".repeat(64), "b".repeat(64), "")
        val c = AppUpdateCatalog(1, "stable", now - 60, now + 86_400, r)
        // The arguments are the catalog, the wanted channel, this package, installed version 1,
        // device SDK 35, the current time and the issuedAt of the last catalog seen.
        fun offer(catalog: AppUpdateCatalog, seen: Long = 0) = AppUpdatePolicy.candidate(catalog, "stable", app.packageName, 1, 35, now, seen)
        assertEquals(r, offer(c))
        // A release that is not newer, or no release at all, gives null rather than an error.
        assertNull(offer(c.copy(release = r.copy(versionCode = 1))))
        assertNull(offer(c.copy(release = null)))
        // Each case breaks one rule: schema, channel, issued over 300 s ahead, already expired,
        // valid over 30 days, foreign package, minSdk above 35, size 0 or above MAX_APK, not
        // https, a port, user info, a fragment, upper-case hash, or a 63-character certificate
        // hash.
        val refused = listOf(
            c.copy(schema = 2), c.copy(channel = "beta"), c.copy(issuedAt = now + 301), c.copy(expiresAt = now),
            c.copy(expiresAt = c.issuedAt + 30L * 86_400 + 1),
        ) + listOf(
            r.copy(packageName = "other.app"), r.copy(channel = "beta"), r.copy(minSdk = 36), r.copy(bytes = 0),
            r.copy(bytes = AppUpdatePolicy.MAX_APK + 1), r.copy(url = "http://updates.example/apk/2.apk"),
            r.copy(url = "https://updates.example:8443/apk/2.apk"), r.copy(url = "https://user@updates.example/apk/2.apk"),
            r.copy(url = "https://updates.example/apk/2.apk#x"), r.copy(sha256 = "A".repeat(64)), r.copy(certificateSha256 = "b".repeat(63)),
        ).map { c.copy(release = it) }
        refused.forEach { assertThrows(it.toString(), IllegalArgumentException::class.java) { offer(it) } }
        // Never a catalog issued before the last one seen.
        assertThrows(IllegalArgumentException::class.java) { offer(c, seen = c.issuedAt + 1) }
        // Pre-release names default to beta, whatever their case.
        assertEquals("beta", AppUpdatePolicy.defaultChannel("2.0-Alpha1"))
        assertEquals("stable", AppUpdatePolicy.defaultChannel("1.0"))
    }

    private fun updates() = Screens.fromHome(uiString(R.string.update_title)) as UpdatesActivity

    /** The Updates screen with version 2 checked and downloaded. */
    private fun downloaded(allowInstalls: Boolean = true): UpdatesActivity {
        publish(version = 2)
        checked()
        client.download(); settle()
        check(client.state == "READY") { client.state }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(allowInstalls)
        return updates()
    }

    /** Runs a check and returns the state it ends in. */
    private fun checked(): String {
        client.check(); settle()
        return client.state
    }

    /** Waits, bounded, for the background work, then lets the screen's 500 ms tick show its outcome. */
    private fun settle(done: () -> Boolean = { !client.busy }) {
        // Up to 500 rounds of 20 ms, so about 10 seconds at most before the assertion fails.
        for (i in 0 until 500) {
            ShadowLooper.idleMainLooper()
            if (done()) break
            Thread.sleep(20)
        }
        assertTrue("background work did not end", done())
        // 600 ms of looper time covers one full 500 ms screen tick.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
    }

    /** The installer's outcome for [session], delivered through the app's result PendingIntent. */
    private fun result(session: Int, status: Int, confirm: Intent? = null) {
        val owned = client.prefs.getInt("session", -1)
        // FLAG_NO_CREATE returns the PendingIntent the client registered for its own session, or
        // null, which fails the test; FLAG_MUTABLE lets the session and status extras be merged
        // in, and the session sent may differ from the owned one.
        val intent = PendingIntent.getBroadcast(app, owned, Intent(app, AppUpdateInstallReceiver::class.java).setAction(RESULT),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        intent.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .apply { if (confirm != null) putExtra(Intent.EXTRA_INTENT, confirm) })
        // The result is handled at once, so settle only needs to idle the looper.
        settle { true }
    }

    /** Publishes [version] on the stable channel, and the APK the platform reads it as. */
    private fun publish(version: Long) {
        host.publish("stable", payload("stable", release(version)))
        archive(archive(version))
    }

    /** A release of [version] served with the APK bytes; size, hash and certificate default to the true ones. */
    private fun release(version: Long, size: Int = apk.size, sha: String = sha(apk), certificate: String = sha(this.certificate.toByteArray())): String {
        // Puts the APK bytes on the host at the path the release URL names, then builds the
        // release JSON with versionName "<version>.0".
        host.put("/apk/consierge-$version.apk", apk)
        return """{"packageName":"${app.packageName}","versionCode":$version,"versionName":"$version.0","minSdk":33,""" +
            """"url":"https://updates.example/apk/consierge-$version.apk","bytes":$size,"sha256":"$sha","certificateSha256":"$certificate","notes":"Faster dictation."}"""
    }

    private fun payload(channel: String, release: String?, issued: Long = now() - 60) =
        """{"schema":1,"channel":"$channel","issuedAt":$issued,"expiresAt":${issued + 86_400},"release":$release}"""

    /**
     * Catalog times are in seconds, so the wall clock is divided by 1000.
     */
    private fun now() = System.currentTimeMillis() / 1000

    /** What the platform's package parser reports for the downloaded file, at both names it takes. */
    private fun archive(info: PackageInfo) = listOf(File(client.directory, "update.part"), client.apk)
        .forEach { shadowOf(app.packageManager).setPackageArchiveInfo(it.path, info) }

    /**
     * Parsed package info for the downloaded file: this package, the given version, minSdk 33, and
     * one signer.
     */
    private fun archive(version: Long, signer: Signature = certificate) = PackageInfo().apply {
        packageName = app.packageName; longVersionCode = version
        applicationInfo = ApplicationInfo().apply { minSdkVersion = 33 }
        signingInfo = signing(signer)
    }

    private fun signing(signer: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }

    private fun sha(bytes: ByteArray) = AppUpdateClient.hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Replaces the active network's capabilities with one transport, Wi-Fi or cellular, marked
     * VALIDATED.
     */
    private fun network(wifi: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Only the job id is set; every other JobParameters argument is null or false.
     */
    private fun parameters(id: Int) = JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null)

    private companion object {
        // Must equal the action the client uses for its result PendingIntent, or the lookup in
        // result finds nothing.
        const val RESULT = "de.ralnezo.flowhello.UPDATE_RESULT"
    }
}
