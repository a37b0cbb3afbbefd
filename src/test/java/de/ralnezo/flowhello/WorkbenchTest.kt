package de.ralnezo.flowhello

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import de.ralnezo.flowhello.standin.JvmNetwork
import de.ralnezo.flowhello.standin.LanTestHost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowDialog

/**
 * The text workshop from the home screen: its jobs, then the rules they rest on. Server-route tasks run
 * against the LAN model server stand-in (stubs/hosts/lan), which answers a text with its fillers (äh, ähm, hm, …) dropped
 * and a reply with a question around the message's longest word.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [JvmNetwork::class])
class WorkbenchTest {
    /**
     * Robolectric makes the next test's networks while the previous test's shadows still apply; made again here,
     * they take JvmNetwork even when a test class without it ran just before.
     */
    @Before fun networks() = ShadowConnectivityManager.reset()

    // --- jobs ---

    @Test
    fun eachTaskOnTheServerRoute() {
        LanServers(Screens.app).save(LanPairing.parse(host.blob))
        val a = open()
        var mode = "Preserve dictation"
        for ((next, text, expected) in listOf(
            Triple("Preserve dictation", "Ich komme äh am Donnerstag, nicht früher.", "Ich komme am Donnerstag, nicht früher."),
            Triple("Rewrite", "Wir treffen uns ähm morgen um zehn.", "Wir treffen uns morgen um zehn."),
            Triple("Translate", "Hm, das Paket kommt vielleicht am Montag.", "das Paket kommt vielleicht am Montag."),
            Triple("Create prompt", "Erstelle äh eine Tagesordnung für Freitag.", "Erstelle eine Tagesordnung für Freitag."),
            Triple("Reply to selected text", MESSAGE, DRAFT),
        )) {
            onServer(a, mode, next); mode = next
            prepare(a, text)
            assertEquals(next, "Suggestion ready · $NAME", status(a))
            assertEquals(next, expected, field(a, "Suggestion · review before using").text.toString())
        }
    }

    @Test
    fun textReadFromAnImage() {
        val a = open()
        pick(a, png(drawn("Meeting tomorrow at ten")))
        assertEquals("Reading image on device", status(a))
        await(a, "Text recognised · review the message and spelling")
        assertEquals("Meeting tomorrow at ten", field(a, "Original text").text.toString())
    }

    @Test
    fun applyOneChangeOfAProposal() {
        val a = rewriting("Wir treffen uns äh morgen ähm im Büro.")
        assertTrue("Select individual changes" in Screens.texts(a))
        val boxes = views(a.window.decorView).filterIsInstance<CheckBox>()
        assertEquals(2, boxes.size)
        boxes[1].performClick()
        assertEquals("Wir treffen uns morgen ähm im Büro.", field(a, "Suggestion · review before using").text.toString())
        Screens.click(a, "Use suggestion as new original")
        assertEquals("Wir treffen uns morgen ähm im Büro.", field(a, "Original text").text.toString())
    }

    @Test
    fun copyTheResult() {
        val a = open()
        field(a, "Suggestion · review before using").setText("See you at ten.")
        Screens.click(a, "Copy reviewed text")
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("See you at ten.", clip.getItemAt(0).text)
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        assertEquals("Copied · paste deliberately in the target app", status(a))
    }

    @Test
    fun ownVersionAsStyleExample() {
        FakeKeyStore.install()
        AdaptiveStyleStore.configure(Screens.app, 30, learnDictations = false, learnChat = false)
        val a = open()
        field(a, "Suggestion · review before using").setText("Passt, bis morgen um zehn!")
        Screens.click(a, "Review your edited version as a style example")
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(OwnExampleActivity::class.java.name, sent.component!!.className)
        assertTrue(sent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false))
        val example = Robolectric.buildActivity(OwnExampleActivity::class.java, sent).setup().get()
        assertTrue("Passt, bis morgen um zehn!" in Screens.texts(example))
    }

    // --- rules ---

    /** A proposal that changes a protected fact is refused; an untouched proposal is no style example of one's own. */
    @Test
    fun proposalRefusals() {
        // The stand-in drops the "hm" inside the address, as a model might mangle one.
        val a = rewriting("Schick es bitte an anna.hm@example.org.")
        assertEquals("Vorschlag verändert geschützte Fakten. Original beibehalten.", status(a))
        assertEquals("", field(a, "Suggestion · review before using").text.toString())
        field(a, "Original text").setText("Wir treffen uns äh morgen.")
        prepare(a, null)
        Screens.click(a, "Review your edited version as a style example")
        assertEquals("Please enter your own edited version first.", status(a))
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    /** TransformationGuard: numbers, days, negations, hedges and addresses must survive; list numbering is no fact. */
    @Test
    fun guardKeepsProtectedFacts() {
        val original = "Ich komme vielleicht am Montag um 10 Uhr, nicht früher. Mail: anna@example.org"
        assertTrue(TransformationGuard.accepts(original, "Vielleicht komme ich Montag um 10 Uhr, nicht früher. Mail: anna@example.org."))
        for (changed in listOf(
            "Ich komme vielleicht am Montag um 11 Uhr, nicht früher. Mail: anna@example.org",
            "Ich komme vielleicht am Montag um 10 Uhr oder 11 Uhr, nicht früher. Mail: anna@example.org",
            "Ich komme vielleicht am Dienstag um 10 Uhr, nicht früher. Mail: anna@example.org",
            "Ich komme vielleicht am Montag um zehn Uhr, früher. Mail: anna@example.org",
            "Ich komme am Montag um 10 Uhr, nicht früher. Mail: anna@example.org",
            "Ich komme vielleicht am Montag um 10 Uhr, nicht früher. Mail: ben@example.org",
        )) assertFalse(changed, TransformationGuard.accepts(original, changed))
        assertTrue(TransformationGuard.accepts("Wir sind drei.", "Wir sind 3."))
        assertTrue(TransformationGuard.accepts("Es kostet zwanzig Euro.", "It costs twenty euros."))
        assertFalse(TransformationGuard.accepts("Das klappt nie.", "Das klappt."))
        assertFalse(TransformationGuard.accepts("No, thanks.", "Thanks."))
        assertFalse(TransformationGuard.accepts("Infos: https://firma.de/a", "Infos: https://andere.de/a"))
        assertTrue(TransformationGuard.accepts("Plane den Ausflug.", "Plane den Ausflug für 4 Personen.", "für 4 Personen"))
        assertTrue(TransformationGuard.accepts("Brot kaufen und Milch holen", "1. Brot kaufen\n2. Milch holen"))
    }

    /** Only a readable content image up to 12 MiB reaches recognition; a picture without text fails there. */
    @Test
    fun imageRefusals() {
        val a = open()
        pick(a, png(drawn("Hello")), Uri.parse("file:///sdcard/shot.png"))
        assertEquals("Ready", status(a))
        pick(a, ByteArray(12 * 1024 * 1024 + 1))
        await(a, "Image must be at most 12 MB")
        pick(a, "not an image".toByteArray())
        await(a, "Image could not be read")
        pick(a, png(drawn("")))
        await(a, "Text recognition failed")
    }

    // --- helpers ---

    private fun open(): Activity = Screens.fromHome("Text workshop")

    /** The screen after a server proposal for [text] in "Rewrite", the store holding the stand-in. */
    private fun rewriting(text: String): Activity {
        LanServers(Screens.app).save(LanPairing.parse(host.blob))
        return open().also { onServer(it, "Preserve dictation", "Rewrite"); prepare(it, text) }
    }

    /** Switches the mode button reading [from] to [mode] and routes that mode to the stand-in and one of its models. */
    private fun onServer(a: Activity, from: String, mode: String) {
        Screens.click(a, from); tap(mode)
        Screens.click(a, "Default route"); tap("Server only")
        Screens.click(a, "Choose server"); tap(NAME)
        Screens.click(a, "Choose model")
        awaitShown { "Model for this mode" in shown() }
        tap(if (mode == "Reply to selected text") REPLY else CLEANUP)
    }

    /** Types [text] (unless null) as the original, taps Prepare and waits for the outcome. */
    private fun prepare(a: Activity, text: String?) {
        text?.let { field(a, "Original text").setText(it) }
        Screens.click(a, "Prepare suggestion")
        assertEquals("Model is working · cancel at any time", status(a))
        awaitShown { status(a) != "Model is working · cancel at any time" }
    }

    /** A white picture with [text] written on it in black. */
    private fun drawn(text: String): Bitmap {
        val bitmap = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText(text, 30f, 100f, Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true })
        }
        return bitmap
    }

    private fun png(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** Taps the image button and answers the document picker with [bytes] under [uri]. */
    private fun pick(a: Activity, bytes: ByteArray, uri: Uri = Uri.parse("content://test/image-${System.nanoTime()}.png")) {
        Screens.click(a, "Choose image · on-device OCR")
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The field captioned [caption]. */
    private fun field(a: Activity, caption: String): EditText {
        val all = views(a.window.decorView)
        val id = all.filterIsInstance<TextView>().single { it.text.toString() == caption }.labelFor
        return all.filterIsInstance<EditText>().single { it.id == id }
    }

    /** The status line: the first text of the card holding the suggestion field. */
    private fun status(a: Activity): String {
        val card = field(a, "Suggestion · review before using").parent as ViewGroup
        return (card.getChildAt(0) as TextView).text.toString()
    }

    private fun await(a: Activity, text: String) = awaitShown { status(a) == text }

    /** Idles the main looper until [done], for at most 20 s (a LAN call takes a TLS handshake or two). */
    private fun awaitShown(done: () -> Boolean) = Screens.await(20_000, done)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun shown() = AppStart.visibleTexts(dialog().window!!.decorView)

    /** Taps the row titled [text] in the open menu. */
    private fun tap(text: String) = Screens.tapInMenu(text)

    companion object {
        private const val NAME = "Stand-in"
        private const val REPLY = "reply-model:8b"
        private const val CLEANUP = "cleanup-model:3b"
        private const val MESSAGE = "Hast du am Samstag Lust auf einen Kinoabend?"
        /** What the stand-in answers to [MESSAGE]. */
        private const val DRAFT = "Bis wann brauchst du wegen Kinoabend Bescheid?"
        private lateinit var host: LanTestHost

        @BeforeClass @JvmStatic
        fun startServer() { host = LanTestHost(NAME, listOf(REPLY, CLEANUP), listOf(REPLY, CLEANUP)) }

        @AfterClass @JvmStatic
        fun stopServer() = host.close()
    }
}
