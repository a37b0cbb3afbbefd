package de.ralnezo.flowhello

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import de.ralnezo.flowhello.standin.JvmNetwork
import de.ralnezo.flowhello.standin.LanTestHost
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * LAN model servers against the stand-in server, which runs in a network namespace on private addresses
 * (stubs/hosts/lan/LanTestHost.kt): the jobs from the home screen, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmNetwork::class])
class LanServersTest {
    /**
     * Both getters are re-evaluated on each use, so every store access builds a new LanServers
     * over the same app.
     */
    private val app get() = Screens.app
    private val store get() = LanServers(app)

    // --- jobs ---

    @Test
    fun pairsAServerByItsBlob() {
        val a = lan()
        pair(a, host.blob)
        assertTrue(NAME in Screens.texts(a) && text(R.string.lan_unchecked) in Screens.texts(a))
        assertEquals(listOf(paired()), store.all())
        val pin = JSONObject(host.blob).getString("certificateSha256")
        // The first bad blob drops one character from the pin, leaving it one character short; the
        // second has a token the form refuses.
        for (bad in listOf(blob { it.put("certificateSha256", pin.drop(1)) }, blob { it.put("token", "not a token") })) {
            // Clearing toasts makes the latest toast belong to this attempt only.
            ShadowToast.reset()
            pair(a, bad)
            assertEquals(text(R.string.lan_invalid_pairing), ShadowToast.getTextOfLatestToast())
            // A refused pairing leaves a dialog open, and it is dismissed before the next attempt.
            dialog().dismiss()
        }
        // The stored list still holds only the first, valid pairing.
        assertEquals(listOf(paired()), store.all())
    }

    @Test
    fun checksHealthAndListsModels() {
        store.save(paired())
        val a = lan()
        Screens.click(a, NAME); tap(text(R.string.lan_test))
        await { text(R.string.lan_test_success) in shown() }
        // The 3 and 2 match the host's three models and the two models in its last constructor
        // list.
        assertTrue(app.getString(R.string.lan_test_summary, 3, 2) in shown())
        dialog().dismiss()
        assertTrue(Screens.texts(a).any { it.startsWith(text(R.string.lan_available)) })
        Screens.click(a, NAME); tap(text(R.string.lan_reply_model))
        await { COLD in shown() }
        // Models appear in the same order the host was given them.
        assertEquals(listOf(REPLY, CLEANUP, COLD), shown().filter { it in listOf(REPLY, CLEANUP, COLD) })
        assertTrue(app.getString(R.string.lan_cold_model_description, text(R.string.lan_reply)) in shown())
    }

    /**
     * Chooses a route and model for both tasks through the menus, then switches reply to phone
     * only.
     */
    @Test
    fun choosesModelsAndRoutes() {
        store.save(paired())
        val a = lan()
        route(a, R.string.lan_reply, R.string.lan_only, REPLY)
        route(a, R.string.lan_cleanup, R.string.lan_prefer, CLEANUP)
        assertTrue("${text(R.string.lan_only)} · $NAME · $REPLY" in Screens.texts(a))
        assertTrue("${text(R.string.lan_prefer)} · $NAME · $CLEANUP" in Screens.texts(a))
        Screens.click(a, text(R.string.lan_reply)); tap(text(R.string.lan_phone_only))
        val id = paired().id
        // Switching to phone only keeps the server id in the reply selection.
        assertEquals(LanServers.Selection(LanRoute.PHONE_ONLY, id), store.selection(LanTask.REPLY))
        assertEquals(LanServers.Selection(LanRoute.PREFER_LAN, id), store.selection(LanTask.CLEANUP))
        // Both chosen models are saved on the single stored server.
        assertEquals(listOf(REPLY to CLEANUP), store.all().map { it.replyModel to it.cleanupModel })
        assertTrue(text(R.string.lan_phone_only) in Screens.texts(a))
    }

    /**
     * Renames through the form, then removes the server under its new name, which shows the empty
     * state.
     */
    @Test
    fun renamesAndRemovesAServer() {
        store.save(paired())
        val a = lan()
        Screens.click(a, NAME); tap(text(R.string.lan_rename))
        field(text(R.string.lan_name)).setText("Desk box"); press()
        assertEquals(listOf("Desk box"), store.all().map { it.name })
        Screens.click(a, "Desk box"); tap(text(R.string.lan_remove)); press()
        assertEquals(emptyList<LanServer>(), store.all())
        assertTrue(text(R.string.lan_empty) in Screens.texts(a))
    }

    @Test
    fun textTaskRunsOnTheServer() {
        use(LanTask.CLEANUP, LanRoute.LAN_ONLY, CLEANUP)
        val a = Screens.fromHome(app.exp("Textwerkstatt"))
        // The input is found through the label's labelFor, not by its own text.
        val input = a.findViewById<EditText>((Screens.find(a.window.decorView, app.exp("Originaltext")) as TextView).labelFor)!!
        input.setText("Ich komme äh am Donnerstag um zehn Uhr, ähm, nicht früher.")
        Screens.click(a, app.exp("Vorschlag vorbereiten"))
        await { Screens.texts(a).any { it.startsWith(app.exp("Vorschlag bereit")) } }
        assertTrue("${app.exp("Vorschlag bereit")} · $NAME" in Screens.texts(a))
        assertTrue("Ich komme am Donnerstag um zehn Uhr, nicht früher." in Screens.texts(a))
        // Saves the pairing again with the refused token and the same cleanup model, so the next
        // run ends in LAN_UNAVAILABLE, shown by its name.
        store.save(paired(wrongToken()).withModel(LanTask.CLEANUP, CLEANUP))
        Screens.click(a, app.exp("Vorschlag vorbereiten"))
        await { SupportIssue.LAN_UNAVAILABLE.name in Screens.texts(a) }
    }

    @Test
    fun replyDraftRunsOnTheServer() {
        // The shared-text screen drafts through the server, then fails with the refused token.
        use(LanTask.REPLY, LanRoute.LAN_ONLY, REPLY)
        val a = share(MESSAGE)
        Screens.click(a, uiString(R.string.ui_suggest_a_reply))
        await { uiString(R.string.lan_reply_source, NAME) in Screens.texts(a) }
        assertTrue(DRAFT in Screens.texts(a))
        store.save(paired(wrongToken()).withModel(LanTask.REPLY, REPLY))
        val refused = share(MESSAGE)
        Screens.click(refused, uiString(R.string.ui_suggest_a_reply))
        await { uiString(R.string.lan_failure_title) in Screens.texts(refused) }
    }

    // --- rules ---

    /** Only the paired server, proven by its certificate pin and /health id, and only with its token. */
    @Test
    fun refusesAServerThatIsNotThePairedOne() {
        // A correct pairing returns the host's models in their given order.
        assertEquals(listOf(REPLY, CLEANUP, COLD), metadata(paired()).getOrThrow().models)
        val pin = JSONObject(host.blob).getString("certificateSha256")
        // Each '0' becomes '1' and every other character becomes '0', so "a0f" becomes "010"; the
        // pin keeps its length but differs at every position.
        val otherPin = pin.map { if (it == '0') '1' else '0' }.joinToString("")
        assertTrue(metadata(paired(blob { it.put("certificateSha256", otherPin) })).exceptionOrNull() is SSLException)
        // A wrong /health id fails the same way as a wrong pin, as an SSLException.
        assertTrue(metadata(paired(blob { it.put("id", UUID.randomUUID().toString()) })).exceptionOrNull() is SSLException)
        // A wrong token reaches the server and comes back as HTTP 401.
        assertEquals("LAN HTTP 401", metadata(paired(wrongToken())).exceptionOrNull()?.message)
    }

    /** Requests go only to private IPv4 addresses, and only over Wi-Fi or Ethernet. */
    @Test
    fun usesOnlyPrivateAddressesOnTheLocalNetwork() {
        for (url in listOf("https://127.0.0.1:${port()}", "https://192.0.2.2:${port()}")) {
            val error = metadata(paired(blob { it.put("url", url) })).exceptionOrNull()
            // The url is the assertion message, so a failure names its case.
            assertEquals(url, "Private IPv4 LAN address unavailable", error?.message)
        }
        // Gives every network cellular transport only, so no network offers Wi-Fi or Ethernet.
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        @Suppress("DEPRECATION") // LanClient looks through allNetworks, so every one of them loses Wi-Fi.
        manager.allNetworks.forEach { shadowOf(manager).setNetworkCapabilities(it, cellular) }
        assertEquals("LAN unavailable", metadata(paired()).exceptionOrNull()?.message)
    }

    /** The route decides: prefer the server only with its model loaded, else the phone; server only never falls back, also for a dictation. */
    @Test
    fun routesDecideWhereADraftIsMade() {
        val closed = blob { it.put("url", "https://${host.address}:${port() + 1}") }
        // Each row gives route, model and pairing, plus the expected result; server only drafts
        // even with COLD, while prefer falls to the phone path, which here ends in MODEL_MISSING.
        for ((case, expected) in listOf(
            Triple(LanRoute.LAN_ONLY, COLD, host.blob) to ReplyResult.Draft(DRAFT, NAME),
            Triple(LanRoute.PREFER_LAN, COLD, host.blob) to ReplyResult.Failed(SupportIssue.MODEL_MISSING),
            Triple(LanRoute.PREFER_LAN, REPLY, host.blob) to ReplyResult.Draft(DRAFT, NAME),
            Triple(LanRoute.PREFER_LAN, REPLY, closed) to ReplyResult.Failed(SupportIssue.MODEL_MISSING),
            Triple(LanRoute.LAN_ONLY, REPLY, closed) to ReplyResult.Failed(SupportIssue.LAN_UNAVAILABLE),
        )) {
            val (route, model, pairing) = case
            use(LanTask.REPLY, route, model, pairing)
            var result: ReplyResult? = null
            // The callback stores the result, and await idles the main looper until it arrives.
            ReplyWork.start(app, listOf(MESSAGE), WritingStyle.ORIGINAL) { result = it }
            await { result != null }
            assertEquals("$route $model ${JSONObject(pairing).getString("url")}", expected, result)
        }
        use(LanTask.CLEANUP, LanRoute.LAN_ONLY, CLEANUP, closed)
        // use closes the dictation, and runCatching keeps its failure for the check below.
        val dictation = runCatching { LiveDictation.local(app).use { it.finishText("Wir treffen uns äh morgen im Büro.") } }
        assertEquals("a dictation keeps the route's failure", SupportIssue.LAN_UNAVAILABLE, (dictation.exceptionOrNull() as? ReplyFailure)?.issue)
    }

    /** The server stops at the app's token limit with "length": such output is never a proposal; long dictations go in parts. */
    @Test
    fun outputCutAtTheTokenLimitIsRefused() {
        // The server stops long output at the token limit with "length".
        use(LanTask.CLEANUP, LanRoute.LAN_ONLY, CLEANUP)
        val short = "Wir treffen uns äh morgen im Büro."
        assertEquals(ReplyResult.Draft("Wir treffen uns morgen im Büro.", NAME), task(TextTaskKind.REWRITE, short).getOrThrow())
        // Sixty copies of the short sentence, joined by spaces, are long enough to be cut.
        val long = List(60) { short }.joinToString(" ")
        // A rewrite of the whole text is cut and refused as IncompleteModelOutput.
        assertTrue(task(TextTaskKind.REWRITE, long).exceptionOrNull() is IncompleteModelOutput)
        // PRESERVE sends the text in parts and joins the cleaned parts with spaces.
        assertEquals(ReplyResult.Draft(List(60) { "Wir treffen uns morgen im Büro." }.joinToString(" "), NAME),
            task(TextTaskKind.PRESERVE, long).getOrThrow())
    }

    // --- helpers ---

    private fun text(id: Int) = app.getString(id)

    /**
     * Opens the LAN screen from the home screen by its title.
     */
    private fun lan(): Activity = Screens.fromHome(uiString(R.string.lan_title))

    /** The stand-in's blob with [edit] applied. */
    private fun blob(edit: (JSONObject) -> Unit) = JSONObject(host.blob).also(edit).toString()

    /** The stand-in's blob with a well-formed token the server refuses. */
    private fun wrongToken() = blob { it.put("token", "refused-token-0123") }

    private fun paired(pairing: String = host.blob) = LanPairing.parse(pairing)

    private fun port() = JSONObject(host.blob).getString("url").substringAfterLast(':').toInt()

    /** Stores the server of [pairing] with [model] for [task] and routes [task] to it. */
    private fun use(task: LanTask, route: LanRoute, model: String, pairing: String = host.blob) {
        // Saves the server first, then points the task's route at its id.
        val server = paired(pairing).withModel(task, model)
        store.save(server)
        store.select(task, route, server.id)
    }

    /**
     * Starts the shared-text screen as if text had been shared to it.
     */
    private fun share(message: String): Activity = Robolectric.buildActivity(SharedReplyActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message)).setup().get()

    /** Adds a server through the pairing form with [pairing] pasted. */
    private fun pair(a: Activity, pairing: String) {
        Screens.click(a, text(R.string.lan_add))
        field(text(R.string.lan_pair_json)).setText(pairing)
        press()
    }

    /** Picks [route] for the task row [task], then the stand-in and its [model]. */
    private fun route(a: Activity, task: Int, route: Int, model: String) {
        // Taps the task row, the route, then the server, and waits for the model list fetched from
        // the server before tapping the model.
        Screens.click(a, text(task)); tap(text(route)); tap(NAME)
        await { model in shown() }
        tap(model)
    }

    /** LanClient.metadata off the main thread, as the app calls it. */
    private fun metadata(server: LanServer) = background { LanClient(app, server).metadata() }

    /**
     * Runs a German text task off the main thread, with an empty string as the last argument.
     */
    private fun task(kind: TextTaskKind, text: String) = background { TextTask.run(app, kind, text, "Deutsch", "") }

    /**
     * Each call uses a new single-thread executor, and runCatching turns errors from work into a
     * failed Result.
     */
    private fun <T> background(work: () -> T): Result<T> {
        val worker = Executors.newSingleThreadExecutor()
        try {
            // A run longer than 60 s throws from get itself, not inside the Result; shutdownNow
            // then interrupts the worker.
            return worker.submit<Result<T>> { runCatching(work) }.get(60, TimeUnit.SECONDS)
        } finally { worker.shutdownNow() }
    }

    /** Idles the main looper until [done], for at most 20 s (the LAN calls take a TLS handshake or two). */
    private fun await(done: () -> Boolean) = Screens.await(20_000, done)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Visible texts of the latest dialog.
     */
    private fun shown() = AppStart.visibleTexts(dialog().window!!.decorView)

    /**
     * Collects the view and all its descendants depth-first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single throws unless exactly one EditText in the dialog has this hint.
     */
    private fun field(label: String) =
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single { it.hint == label }

    private fun press() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row titled [text] in the open menu. */
    private fun tap(text: String) = Screens.tapInMenu(text)

    companion object {
        private const val NAME = "Stand-in"
        // The host is given all three models, and only REPLY and CLEANUP are in its last list.
        private const val REPLY = "reply-model:8b"
        private const val CLEANUP = "cleanup-model:3b"
        private const val COLD = "cold-model:7b"
        // The shared message that both reply tests send.
        private const val MESSAGE = "Hast du am Samstag Lust auf einen Kinoabend?"
        /** What the stand-in answers to [MESSAGE]: a question around its longest word. */
        private const val DRAFT = "Bis wann brauchst du wegen Kinoabend Bescheid?"
        // Set in startServer and shared by every test in the class.
        private lateinit var host: LanTestHost

        @BeforeClass @JvmStatic
        fun startServer() { host = LanTestHost(NAME, listOf(REPLY, CLEANUP, COLD), listOf(REPLY, CLEANUP)) }

        @AfterClass @JvmStatic
        fun stopServer() = host.close()
    }
}
