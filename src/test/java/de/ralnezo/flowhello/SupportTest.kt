/*
 * Checks the general diagnostics screen and the per-dictation diagnostics screen, and what copying
 * each report puts on the clipboard. SupportReport.last holds the last general issue and
 * RecentDictations.onChange holds a change listener; both are static, so they are cleared around
 * each test to keep one test's issue or listener out of the next. Dictations are recorded in
 * SESSION mode through a ticket from RecentDictations.ticket, and then opened through
 * Screens.follow, which returns the activity a block starts.
 */
package de.ralnezo.flowhello

import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The support report, general and per dictation, copied to the clipboard. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val app get() = Screens.app
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)
    private val copy get() = uiString(R.string.ui_copy_support_report)

    @Before
    fun fresh() {
        // Removes any listener a screen from an earlier test left behind, so only this test's
        // screens receive history changes.
        RecentDictations.onChange = null
    }

    @After
    fun noIssue() {
        SupportReport.last = null
    }

    @Test
    fun generalReportNamesTheLastIssueAndIsCopied() {
        SupportReport.last = SupportIssue.MODEL_MISSING
        val screen = Screens.fromHome(uiString(R.string.ui_open_diagnostics))
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // The expected report is two lines: the app name with versionName and API level, then the
        // diagnostic code of the last issue.
        val report = "Consierge $version · Android API ${Build.VERSION.SDK_INT}\nDiagnostic code: MODEL_MISSING"
        val texts = Screens.texts(screen)
        assertTrue(texts.toString(), SupportIssue.MODEL_MISSING.heading in texts && report in texts)

        Screens.click(screen, copy)
        val clip = clipboard.primaryClip!!
        assertEquals(report, clip.getItemAt(0).text)
        assertEquals(uiString(R.string.ui_consierge_diagnostics), clip.description.label)
        // EXTRA_IS_SENSITIVE in the clip description asks the platform not to show the copied text
        // in its clipboard preview.
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        assertEquals(uiString(R.string.ui_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dictationReportIsCopiedFromItsEntry() {
        SupportReport.last = SupportIssue.MODEL_MISSING
        // In SESSION mode the history keeps entries, so record below creates one to open.
        RecentDictations.setMode(app, HistoryMode.SESSION)
        RecentDictations.record(app, RecentDictations.ticket(app), "Bin gleich da", "com.whatsapp", true, "REJECTED", 1200)
        val entry = Screens.follow(Screens.fromHome(uiString(R.string.ui_recent_dictations))) {
            Screens.click(it, uiString(R.string.ui_diagnostics))
        }
        assertTrue(uiString(R.string.ui_dictation_diagnostics) in Screens.texts(entry))

        Screens.click(entry, copy)
        val report = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The entry's own report ends with its recognition, editing outcome and timing lines;
        // "REJECTED" appears as a discarded suggestion and 1200 as milliseconds.
        assertTrue(report, report.endsWith("\nSpeech recognition: LiteLLM\nEditing: Suggestion discarded\nAfter recording: 1200 ms"))
        assertFalse("the entry's report leaves the general issue out", "MODEL_MISSING" in report)
    }

    @Test
    fun aDictationGoneMeanwhileIsNotCopied() {
        RecentDictations.setMode(app, HistoryMode.SESSION)
        RecentDictations.record(app, RecentDictations.ticket(app), "Erstes", "com.whatsapp", false, "", 5)
        RecentDictations.record(app, RecentDictations.ticket(app), "Zweites", "com.whatsapp", false, "CHANGED", 5)
        // list returns the newest entry first, so destructuring yields the second recording before
        // the first.
        val (second, first) = RecentDictations.list(app)
        val screen = Screens.follow(Screens.home()) { SupportActivity.open(it, first.id) }
        val gone = uiString(R.string.ui_the_history_entry_expired_or_was_deleted)

        // Gone while the screen listens: it says so at once.
        RecentDictations.delete(app, first.id)
        assertTrue(gone in Screens.texts(screen) && copy !in Screens.texts(screen))

        // Gone unnoticed: the tap finds out and copies nothing.
        val other = Screens.follow(Screens.home()) { SupportActivity.open(it, second.id) }
        // Clearing onChange detaches the open screen's listener, so the deletion below does not
        // reach it and only the tap can discover it.
        RecentDictations.onChange = null
        RecentDictations.delete(app, second.id)
        Screens.click(other, copy)
        assertNull(clipboard.primaryClip)
        assertTrue(gone in Screens.texts(other))
    }
}
