/*
 * Robolectric tests that open the recent-dictations screen from home, pick retention modes through
 * its dialogs and check what the process-wide RecentDictations store keeps. Session mode keeps the
 * newest ten for fifteen minutes. Day mode stores the list encrypted, schedules an expiry alarm
 * and drops entries when the boot count changes. Each record call takes a ticket under the current
 * mode by default, so passing an older ticket stands for a dictation begun before a change.
 * Because the store outlives each test, fresh clears its listener and resets the boot count first.
 */
package de.ralnezo.flowhello

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Recent dictations: the screen with its retention modes, and the expiry rules behind it. */
@RunWith(RobolectricTestRunner::class)
class RecentDictationsTest {
    /**
     * A getter, so each use reads the application Robolectric made for the running test.
     */
    private val app get() = Screens.app

    @Before
    fun fresh() {
        // The history lives in the process; no screen from an earlier test listens any more.
        RecentDictations.onChange = null
        // A device reports its boot count; day mode keeps nothing without it.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 4)
    }

    @Test
    fun recordedDictationsShowUnderTheChosenRetention() {
        val screen = Screens.fromHome(uiString(R.string.ui_recent_dictations))
        assertTrue(uiString(R.string.ui_choose_a_retention_period_to_see_future_dictations_here) in Screens.texts(screen))
        Screens.click(screen, uiString(R.string.ui_retention))
        // With no history yet, picking a period applies at once; the confirm step at the next
        // change only appears once entries exist.
        inDialog(uiString(R.string.ui_15_minutes))
        assertEquals(HistoryMode.SESSION, RecentDictations.mode(app))

        record("Bis gleich")
        record("Ich bin unterwegs")
        val texts = Screens.texts(screen)
        assertTrue(texts.toString(), uiString(R.string.ui_today) in texts)
        // indexOf gives -1 for a missing text, so the range check fails both when the newer entry
        // is absent and when it sits below the older one.
        assertTrue("newest first: $texts", texts.indexOf("Ich bin unterwegs") in 0 until texts.indexOf("Bis gleich"))

        // Changing retention with history asks first, then drops it.
        Screens.click(screen, uiString(R.string.ui_retention))
        inDialog(uiString(R.string.ui_24_hours))
        inDialog(uiString(R.string.ui_change))
        assertEquals(HistoryMode.DAY, RecentDictations.mode(app))
        assertFalse("Bis gleich" in Screens.texts(screen))
        record("Komme später")
        assertTrue("Komme später" in Screens.texts(screen))
        assertNotNull("day mode keeps the list encrypted on the device", stored())

        Screens.click(screen, uiString(R.string.ui_retention))
        inDialog(uiString(R.string.ui_off))
        inDialog(uiString(R.string.ui_change))
        assertEquals(HistoryMode.OFF, RecentDictations.mode(app))
        assertTrue(uiString(R.string.ui_choose_a_retention_period_to_see_future_dictations_here) in Screens.texts(screen))
    }

    @Test
    fun sessionKeepsTheNewestTenForFifteenMinutes() {
        RecentDictations.setMode(app, HistoryMode.SESSION)
        val screen = Screens.fromHome(uiString(R.string.ui_recent_dictations))
        (1..11).forEach { record("Diktat $it") }
        // Eleven recorded, ten kept: "Diktat 11" down to "Diktat 2", so the oldest is the one
        // dropped.
        assertEquals((11 downTo 2).map { "Diktat $it" }, texts())

        // One millisecond short of fifteen minutes the entry still shows; the next millisecond
        // reaches the limit exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).minusMillis(1))
        assertTrue("Diktat 11" in Screens.texts(screen))
        // The open screen drops them on time, without being touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse("Diktat 11" in Screens.texts(screen))
        assertEquals(emptyList<String>(), texts())
    }

    @Test
    fun changesSinceTheDictationBeganDropIt() {
        RecentDictations.setMode(app, HistoryMode.SESSION)
        // This ticket is taken under SESSION; after the switch to DAY, a dictation carrying it is
        // not kept.
        val before = RecentDictations.ticket(app)
        RecentDictations.setMode(app, HistoryMode.DAY)
        record("Nach dem Wechsel", before)
        record("   ")
        assertEquals(emptyList<String>(), texts())

        record("Vor der Zeitumstellung")
        val running = RecentDictations.ticket(app)
        // Idling lets the app's receiver handle the clock change before the running ticket is
        // used.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        record("Nach der Zeitumstellung", running)
        assertEquals(emptyList<String>(), texts())

        // One character over 16,384 keeps nothing and raises storageIssue instead of failing
        // silently.
        record("x".repeat(16385))
        assertTrue(texts().isEmpty() && RecentDictations.storageIssue)
    }

    @Test
    fun dayModeExpiresByAlarmAndWithTheBoot() {
        RecentDictations.setMode(app, HistoryMode.DAY)
        val at = SystemClock.elapsedRealtime()
        record("Heute noch")
        assertEquals(listOf("Heute noch"), HistoryCipher.decrypt(stored()!!).map { it.text })
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // Due when the entry turns 24 hours old; the host's wall clock runs on meanwhile, hence the second of slack.
        assertTrue(alarm.triggerAtTime in at + HistoryMode.DAY.duration - 1000..at + HistoryMode.DAY.duration)
        // Deleting with null empties the list here, and with it the alarm and the stored blob.
        RecentDictations.delete(app, null)
        assertNull("nothing left, no alarm", alarms.peekNextScheduledAlarm())
        assertNull(stored())

        record("Vor dem Neustart")
        // A different boot count makes the entry written under count 4 unlisted.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 5)
        assertEquals(emptyList<String>(), texts())

        // With no boot count at all, day mode refuses to record and reports a storage issue.
        Settings.Global.putString(app.contentResolver, Settings.Global.BOOT_COUNT, null)
        record("Ohne Startzähler")
        assertTrue(texts().isEmpty() && RecentDictations.storageIssue)
    }

    /**
     * The default ticket is evaluated at each call, so it matches the mode in force at that
     * moment.
     */
    private fun record(text: String, ticket: RecentDictations.Ticket? = RecentDictations.ticket(app)) =
        RecentDictations.record(app, ticket, text, "com.whatsapp", false, "CHANGED", 850)

    /**
     * The raw encrypted list as day mode saves it; null when nothing is stored.
     */
    private fun stored() = app.getSharedPreferences("consierge.history", Context.MODE_PRIVATE).getString("encrypted", null)

    private fun texts() = RecentDictations.list(app).map { it.text }

    /** Taps [text] in the dialog on top. */
    private fun inDialog(text: String) {
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val view = Screens.find(root, text) ?: error("no \"$text\" in ${AppStart.visibleTexts(root)}")
        // The matched text view may not take clicks itself, so the walk goes up to its first
        // clickable ancestor.
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        // Idling runs the click's posted work, such as closing the dialog and refreshing the list,
        // before the next assert.
        ShadowLooper.idleMainLooper()
    }
}
