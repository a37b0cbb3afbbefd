package de.ralnezo.flowhello

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import de.ralnezo.flowhello.standin.JvmNetwork
import de.ralnezo.flowhello.standin.LanTestHost
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Replying to text shared or selected in another app, from the intents the app receives. Drafts come from
 * the LAN model server stand-in (stubs/hosts/lan), which answers with a question around the message's longest word.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmNetwork::class])
class SharedReplyTest {
    /**
     * Robolectric makes the next test's networks while the previous test's shadows still apply; made again here,
     * they take JvmNetwork even when a test class without it ran just before.
     */
    @Before fun networks() = ShadowConnectivityManager.reset()

    // --- jobs ---

    @Test
    fun sharedMessageDraftedChangedAndCopied() {
        onServer()
        val a = shared(send(MESSAGE))
        assertTrue(MESSAGE in Screens.texts(a))
        draft(a)
        Screens.click(a, "Change reply goal"); tap("Ask a follow-up question")
        Screens.click(a, "Reply tone"); tap("Warm")
        assertTrue(listOf("Ask a follow-up question", "Warm").all { it in Screens.texts(a) })
        assertFalse(DRAFT in Screens.texts(a))
        draft(a)
        Screens.click(a, "Copy draft")
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(listOf("Consierge reply", DRAFT), listOf(clip.description.label, clip.getItemAt(0).text))
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        assertEquals("Draft copied", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    @Test
    fun selectionReplacedWithTheDraft() {
        onServer()
        val a = shared(select(MESSAGE).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false))
        draft(a)
        Screens.click(a, "Replace selection with draft")
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(DRAFT, shadowOf(a).resultIntent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
    }

    @Test
    fun tooLongTextRefusedWithItsNotice() {
        val a = shared(send("a".repeat(1_201)))
        val texts = Screens.texts(a)
        assertTrue("Text too long" in texts)
        assertTrue("Select a shorter excerpt of up to 1,200 characters and share it again." in texts)
        assertFalse("a".repeat(1_201) in texts || "Suggest a reply" in texts)
        Screens.click(a, "Close")
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    // --- rules ---

    /** A selection the caller did not mark editable is never replaced; a draft that misses the goal is discarded. */
    @Test
    fun draftRefusals() {
        onServer()
        val readOnly = shared(select(MESSAGE))
        draft(readOnly)
        assertFalse("Replace selection with draft" in Screens.texts(readOnly))
        val a = shared(send(MESSAGE))
        Screens.click(a, "Reply goal"); tap("Decline politely")
        Screens.click(a, "Suggest a reply")
        await { "Draft discarded" in Screens.texts(a) }
        assertFalse(DRAFT in Screens.texts(a))
        assertTrue("Suggest a reply" in Screens.texts(a))
    }

    /** The limit counts the trimmed text; intents without text or of another kind close at once. */
    @Test
    fun whatTheScreenAccepts() {
        val a = shared(send("  " + "a".repeat(1_200) + "\n"))
        assertTrue("a".repeat(1_200) in Screens.texts(a) && "Suggest a reply" in Screens.texts(a))
        for (intent in listOf(Intent(Intent.ACTION_SEND).setType("text/plain"), Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "Hi"))) {
            assertTrue(direct(intent).isFinishing)
        }
    }

    // --- helpers ---

    /** Stores the stand-in with its reply model and routes replies only to it. */
    private fun onServer() {
        val server = LanPairing.parse(host.blob).withModel(LanTask.REPLY, MODEL)
        LanServers(Screens.app).save(server)
        LanServers(Screens.app).select(LanTask.REPLY, LanRoute.LAN_ONLY, server.id)
    }

    /** Taps "Suggest a reply" and waits for the stand-in's draft. */
    private fun draft(a: Activity) {
        Screens.click(a, "Suggest a reply")
        assertTrue("Preparing reply suggestion…" in Screens.texts(a))
        await { "Reply suggestion from $NAME" in Screens.texts(a) || "Suggest a reply" in Screens.texts(a) }
        assertTrue(Screens.texts(a).toString(), DRAFT in Screens.texts(a))
    }

    private fun select(text: String) = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)

    private fun send(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /** Starts the screen once the manifest offers it for [intent], as in another app's share sheet or text menu. */
    private fun shared(intent: Intent): Activity {
        val app = Screens.app
        val offered = app.packageManager.queryIntentActivities(Intent(intent).setPackage(app.packageName), 0)
        assertTrue(offered.any { it.activityInfo.name == SharedReplyActivity::class.java.name })
        return direct(intent)
    }

    /** Starts the screen with [intent] named explicitly, as any app may since it is exported. */
    private fun direct(intent: Intent): Activity =
        Robolectric.buildActivity(SharedReplyActivity::class.java, intent).setup().get()

    /** Idles the main looper until [done], for at most 20 s (a LAN call takes a TLS handshake or two). */
    private fun await(done: () -> Boolean) = Screens.await(20_000, done)

    /** Taps the row titled [text] in the open menu. */
    private fun tap(text: String) = Screens.tapInMenu(text)

    companion object {
        private const val NAME = "Stand-in"
        private const val MODEL = "reply-model:8b"
        private const val MESSAGE = "Hast du am Samstag Lust auf einen Kinoabend?"
        /** What the stand-in answers to [MESSAGE]. */
        private const val DRAFT = "Bis wann brauchst du wegen Kinoabend Bescheid?"
        private lateinit var host: LanTestHost

        @BeforeClass @JvmStatic
        fun startServer() { host = LanTestHost(NAME, listOf(MODEL), listOf(MODEL)) }

        @AfterClass @JvmStatic
        fun stopServer() = host.close()
    }
}
