/*
 * Drives the conversation memory screen end to end, then checks the store and cipher rules that
 * the screen relies on. Each test builds a profile straight through ChatMemoryStore and opens the
 * screen from home through Screens. Each AlertDialog is worked by filling its EditTexts in tree
 * order, ticking its single CheckBox and clicking the positive button. Document pickers are
 * answered through the activity's shadow with streams registered on the shadow content resolver.
 * After every press or delivered result the main looper is idled, so the work the screen posts
 * runs before anything is asserted. Outcomes are checked in the store, not only in toasts and
 * screen texts.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The conversation memory screen: its jobs from the home screen, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class ChatMemoryTest {
    /**
     * A getter, so each use reads Screens.app afresh rather than keeping the first value.
     */
    private val app get() = Screens.app
    private val pkg = "com.example.chat"
    private val password = "long enough secret"
    /**
     * Sixty-four lowercase hex characters; the refusal tests show that the uppercase form and a
     * copy one character shorter are rejected.
     */
    private val key = "0123456789abcdef".repeat(4)

    /**
     * Runs before every test, so each test starts with the fake key store installed.
     */
    @Before fun keys() = FakeKeyStore.install()

    // --- jobs ---

    @Test
    fun overviewAndDetail() {
        val p = profile()
        val a = Screens.fromHome(uiString(R.string.ui_conversation_memory))
        Screens.click(a, "Anna")
        // Seven days is checked as the stored retention at the assertion below.
        Screens.click(a, uiString(R.string.ui_retention)); tap(uiDays(7))
        Screens.click(a, uiString(R.string.ui_preferred_reply_tone)); tap(ReplyTone.WARM.label)
        Screens.click(a, uiString(R.string.ui_edit_core_notes)); fill("Likes tea"); press()
        assertTrue("Likes tea" in Screens.texts(a))
        assertEquals(Triple(7, ReplyTone.WARM.name, "Likes tea"), stored().let { Triple(it.days, it.preferredTone, it.notes) })
        Screens.click(a, uiString(R.string.ui_use_for_the_next_reply_suggestion))
        // Choosing the memory for the next reply closes the screen, and consume then returns this
        // profile for pkg.
        assertTrue(a.isFinishing)
        assertEquals(p.id, ChatMemoryStore.consume(app, pkg)?.id)
    }

    @Test
    fun exportAndImportBack() {
        val p = profile { it.copy(notes = "Likes tea") }
        val a = Screens.fromHome(uiString(R.string.ui_conversation_memory))
        val file = export(a)
        // ISO-8859-1 maps every byte to one character, so this searches the raw file bytes; the
        // notes must not appear in plain text.
        assertFalse(String(file, Charsets.ISO_8859_1).contains("Likes tea"))
        ChatMemoryStore.delete(app, p.id)
        import(a, "wrong password!", file)
        await(a, "Invalid entry or file.")
        assertTrue(ChatMemoryStore.all(app).isEmpty())
        import(a, password, file)
        await(a, "Saved")
        assertTrue("Anna" in Screens.texts(a))
        // Imported copies come in switched off.
        assertEquals(listOf("Likes tea" to false), ChatMemoryStore.all(app).map { it.notes to it.enabled })
    }

    @Test
    fun pastedHistory() {
        profile(); val a = opened()
        Screens.click(a, "Paste history")
        // Fields in order: source, author, lines. The expected result shows the whitespace-only
        // line dropped and " How are you? " trimmed.
        fill("WhatsApp", "Anna", "Hello\n   \n How are you? "); tick(); press()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("WhatsApp Anna Hello", "WhatsApp Anna How are you?"),
            stored().imported.map { "${it.source} ${it.author} ${it.text}" })
    }

    @Test
    fun fileHistory() {
        profile(); val a = opened()
        Screens.click(a, "Import chat file")
        val uri = Uri.parse("content://test/chat.txt")
        // The shadow resolver serves these bytes when the screen opens the URI.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream("Hello\n\nSee you at 8\n".toByteArray()))
        deliver(a, Intent.ACTION_OPEN_DOCUMENT, uri)
        // Waits until the dialog's third field shows the file text with its empty line removed.
        await { ShadowDialog.getLatestDialog()?.let { fields(it as AlertDialog).getOrNull(2)?.text?.toString() } == "Hello\nSee you at 8" }
        fill("Chat file", "Anna"); tick(); press()
        assertEquals(listOf("Hello", "See you at 8"), stored().imported.map { it.text })
    }

    @Test
    fun bindingAddAndRemove() {
        profile(); val a = opened()
        Screens.click(a, "Add binding")
        // Only the second field is set; the first keeps what the dialog put there.
        fields(dialog())[1].setText(key); press()
        assertEquals(listOf(ExplicitChatBinding(pkg, key)), stored().bindings)
        // Clicking the binding's row and confirming removes it.
        Screens.click(a, key); press()
        assertTrue(stored().bindings.isEmpty())
    }

    @Test
    fun replyPreferences() {
        profile(); val a = opened()
        Screens.click(a, "Length"); tap("Short")
        Screens.click(a, "Tone intensity"); tap("The tone is strongly expressed.")
        Screens.click(a, "Boundaries"); fill("No emojis"); press()
        Screens.click(a, "Variants"); tap("Three variants to choose from")
        // "Strongly expressed" is stored as intensity 3, and "three variants" as candidates 3.
        assertEquals(listOf("short", 3, "No emojis", 3), stored().let { listOf(it.replyLength, it.intensity, it.boundaries, it.candidates) })
    }

    @Test
    fun summaryRestore() {
        val now = System.currentTimeMillis()
        // The older summary is one minute back; the update replaces it with a newer one.
        val p = profile { it.copy(summary = "Planning a trip", summaryAt = now - 60_000) }
        ChatMemoryStore.update(app, p.id) { it.copy(summary = "Trip cancelled", summaryAt = now) }
        val a = opened()
        assertTrue("Planning a trip" in Screens.texts(a))
        Screens.click(a, "Restore summary")
        assertEquals("Planning a trip", stored().summary)
        // Restoring does not lose the replaced text: it ends up last in the summary history.
        assertEquals("Trip cancelled", stored().summaries.last().text)
    }

    @Test
    fun deleteMemory() {
        profile(); val a = opened()
        Screens.click(a, uiString(R.string.ui_delete_this_conversation_memory)); press()
        assertTrue(ChatMemoryStore.all(app).isEmpty())
        assertTrue(uiString(R.string.ui_chat_profiles) in Screens.texts(a))
        assertFalse("Anna" in Screens.texts(a))
    }

    // --- rules ---

    @Test
    fun exportNeedsMatchingPasswordAndConsent() {
        val a = Screens.fromHome(uiString(R.string.ui_conversation_memory))
        Screens.click(a, "Export")
        // Three refused cases: eleven matching characters, passwords that differ by one character,
        // and matching passwords without consent.
        for ((first, again, consent) in listOf(Triple("elevenchars", "elevenchars", true), Triple(password, "$password!", true),
                Triple(password, password, false))) {
            fill(first, again); checkBox().isChecked = consent; press()
            assertEquals(if (consent) "The passwords must match and have 12 to 256 characters." else getString(R.string.exp_transfer_consent),
                ShadowToast.getTextOfLatestToast())
        }
        // None of the refusals may open the create-document picker.
        assertFalse(shadowOf(a).nextStartedActivityForResult?.intent?.action == Intent.ACTION_CREATE_DOCUMENT)
    }

    @Test
    fun importRefusedWhenDataChangedMeanwhile() {
        val p = profile()
        val a = Screens.fromHome(uiString(R.string.ui_conversation_memory))
        val file = export(a)
        ChatMemoryStore.delete(app, p.id)
        // Another profile appears while the file is being read.
        import(a, password, file) { profile("Ben", "chat-2") }
        await(a, "Your data changed during the transfer. Please start again.")
        assertEquals(listOf("Ben"), ChatMemoryStore.all(app).map { it.alias })
    }

    @Test
    fun bindingRefusals() {
        profile("Ben", "chat-2") { it.copy(bindings = listOf(ExplicitChatBinding(pkg, key))) }
        profile(); val a = opened()
        Screens.click(a, "Add binding")
        // Uppercase is malformed; the exact key is already bound by Ben's profile, so it is
        // refused as ambiguous.
        for ((value, refusal) in listOf(key.uppercase() to "Invalid entry or file.", key to "Ambiguous. Please choose explicitly.")) {
            fields(dialog())[1].setText(value); press()
            assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        }
        assertTrue(ChatMemoryStore.all(app).single { it.alias == "Anna" }.bindings.isEmpty())
    }

    @Test
    fun historyRefusals() {
        profile(); val a = opened()
        Screens.click(a, "Paste history")
        fill("WhatsApp", "Anna", "Hello"); press()
        assertEquals(getString(R.string.exp_import_consent), ShadowToast.getTextOfLatestToast())
        tick()
        // Once consent is ticked, both a line over 800 characters and input with only blank lines
        // are refused.
        for (lines in listOf("Hello\n" + "x".repeat(801), " \n ")) {
            fill("WhatsApp", "Anna", lines); press()
            assertEquals("Invalid entry or file.", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(stored().imported.isEmpty())
    }

    /** MemoryExpansion's checks as ChatMemoryStore.update applies them for every edit the screen saves. */
    @Test
    fun storeRefusesInvalidPreferencesAndBindings() {
        val p = profile()
        // Each edit crosses exactly one limit: length value, intensity below 0 or above 3,
        // candidates below 1 or above 3, boundaries over 500 characters, an uppercase or
        // 63-character key, the package "chat", and nine bindings.
        val invalid = listOf<(ChatMemoryProfile) -> ChatMemoryProfile>(
            { it.copy(replyLength = "long") }, { it.copy(intensity = -1) }, { it.copy(intensity = 4) },
            { it.copy(candidates = 0) }, { it.copy(candidates = 4) }, { it.copy(boundaries = "x".repeat(501)) },
            { it.copy(bindings = listOf(ExplicitChatBinding(pkg, key.uppercase()))) },
            { it.copy(bindings = listOf(ExplicitChatBinding(pkg, key.drop(1)))) },
            { it.copy(bindings = listOf(ExplicitChatBinding("chat", key))) },
            { it.copy(bindings = (0..8).map { i -> ExplicitChatBinding(pkg, "%064x".format(i)) }) },
        )
        // runCatching catches the throw, and the index in the message names the edit that got
        // through.
        invalid.forEachIndexed { i, edit -> assertTrue("edit $i", runCatching { ChatMemoryStore.update(app, p.id, edit) }.isFailure) }
        // Comparing with the original shows that none of the failing edits left a partial change.
        assertEquals(p, stored())
        // The limits themselves pass.
        ChatMemoryStore.update(app, p.id) { it.copy(replyLength = "short", intensity = 0, candidates = 1) }
        ChatMemoryStore.update(app, p.id) {
            it.copy(replyLength = "detailed", intensity = 3, boundaries = "x".repeat(500), candidates = 3,
                bindings = (1..8).map { i -> ExplicitChatBinding(pkg, "%064x".format(i)) })
        }
        // Eight bindings is the largest count shown to pass.
        assertEquals(8, stored().bindings.size)
    }

    /** The checks behind an import: all or nothing, never over newer data or existing profiles, always switched off. */
    @Test
    fun portableImportRules() {
        val p = profile { it.copy(notes = "Likes tea", address = key, bindings = listOf(ExplicitChatBinding(pkg, key))) }
        val json = ChatMemoryStore.portableJson(app)
        // Edits a copy of the first exported object and leaves the export itself unchanged.
        fun tampered(change: JSONObject.() -> Unit) = JSONArray(json).apply { getJSONObject(0).change() }.toString()
        // Refused files: a foreign package, candidates 4, a summary dated one hour ahead, and the
        // same profile listed twice.
        for (bad in listOf(tampered { put("pkg", "org.other.app") }, tampered { put("candidates", 4) },
                tampered { put("summary", "Later").put("summaryAt", System.currentTimeMillis() + 3_600_000) },
                JSONArray(json).put(JSONArray(json).getJSONObject(0)).toString())) {
            assertTrue(bad, runCatching { ChatMemoryStore.validatePortable(app, bad) }.isFailure)
            // Even with the current sequence the import must fail, so validation is not only the
            // sequence check.
            assertTrue(bad, runCatching { ChatMemoryStore.importPortable(app, bad, ChatMemoryStore.sequence(app)) }.isFailure)
        }
        ChatMemoryStore.delete(app, p.id)
        // A sequence one behind the store's current one means the data has changed: the import
        // returns false and writes nothing.
        assertFalse(ChatMemoryStore.importPortable(app, json, ChatMemoryStore.sequence(app) - 1))
        assertTrue(ChatMemoryStore.all(app).isEmpty())
        assertTrue(ChatMemoryStore.importPortable(app, json, ChatMemoryStore.sequence(app)))
        // Imported copies keep their notes but are switched off, with no address and no bindings.
        with(stored()) { assertEquals(listOf("Likes tea", false, null, emptyList<Any>()), listOf(notes, enabled, address, bindings)) }
        ChatMemoryStore.update(app, p.id) { it.copy(notes = "Kept") }
        // Importing over an existing profile still reports success but keeps the local notes.
        assertTrue(ChatMemoryStore.importPortable(app, json, ChatMemoryStore.sequence(app)))
        assertEquals(listOf("Kept"), ChatMemoryStore.all(app).map { it.notes })
    }

    @Test
    fun portableCipher() {
        val plain = "memory".toByteArray()
        val sealed = PortableMemoryCipher.seal(plain, password.toCharArray())
        assertEquals("memory", String(PortableMemoryCipher.open(sealed, password.toCharArray())))
        // A fresh salt and nonce every time.
        assertFalse(sealed.contentEquals(PortableMemoryCipher.seal(plain, password.toCharArray())))
        // Copies the sealed file with the lowest bit of one byte flipped.
        fun flipped(at: Int) = sealed.copyOf().also { it[at] = (it[at].toInt() xor 1).toByte() }
        // One flip each at the offsets the test names magic, salt, nonce and content, plus the
        // last byte as tag; "short" cuts the file to 51 bytes.
        for ((name, file) in listOf("magic" to flipped(0), "salt" to flipped(10), "nonce" to flipped(30),
                "content" to flipped(40), "tag" to flipped(sealed.size - 1), "short" to sealed.copyOf(51))) {
            assertTrue(name, runCatching { PortableMemoryCipher.open(file, password.toCharArray()) }.isFailure)
        }
        assertTrue(runCatching { PortableMemoryCipher.open(sealed, "wrong password!".toCharArray()) }.isFailure)
        // An eleven-character password is refused when sealing, as the export dialog refuses it.
        assertTrue(runCatching { PortableMemoryCipher.seal(plain, "elevenchars".toCharArray()) }.isFailure)
    }

    // --- helpers ---

    /** An enabled profile for [alias], as the store keeps it. */
    private fun profile(alias: String = "Anna", chat: String = "chat-1", edit: (ChatMemoryProfile) -> ChatMemoryProfile = { it }): ChatMemoryProfile {
        // The profile is enabled before the caller's edit runs, so the edit can still change
        // enabled.
        val id = ChatMemoryStore.ensure(app, AdaptiveScope("s", AdaptiveKind.CHAT, pkg, null, chat, alias, 0, emptyList())).id
        ChatMemoryStore.update(app, id) { edit(it.copy(enabled = true)) }
        return ChatMemoryStore.get(app, id)!!
    }

    /**
     * Fails unless exactly one profile has the alias Anna.
     */
    private fun stored() = ChatMemoryStore.all(app).single { it.alias == "Anna" }

    private fun opened(): Activity = Screens.fromHome(uiString(R.string.ui_conversation_memory)).also { Screens.click(it, "Anna") }

    /** Exports through the overview card and returns the file written. */
    private fun export(a: Activity): ByteArray {
        Screens.click(a, "Export")
        fill(password, password); tick(); press()
        val uri = Uri.parse("content://test/memory.csgmem")
        val file = ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(uri, file)
        deliver(a, Intent.ACTION_CREATE_DOCUMENT, uri)
        await(a, "Saved")
        return file.toByteArray()
    }

    /**
     * The password dialog comes first and the picker second; the nanoTime in the URI keeps each
     * import's stream apart from any earlier one.
     */
    private fun import(a: Activity, secret: String, file: ByteArray, whileReading: () -> Unit = {}) {
        Screens.click(a, "Import")
        fill(secret); press()
        val uri = Uri.parse("content://test/import-${System.nanoTime()}.csgmem")
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { whileReading(); ByteArrayInputStream(file) }
        deliver(a, Intent.ACTION_OPEN_DOCUMENT, uri)
    }

    /** Answers the document picker the screen started with [uri]. */
    private fun deliver(a: Activity, action: String, uri: Uri) {
        // Takes the next started request and checks that it is the expected picker before
        // answering it.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Runs the work the screen posts on receiving the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun await(a: Activity, text: String) = await { text in Screens.texts(a) }

    /** Idles the main looper until [done], for at most 10 s. */
    private fun await(done: () -> Boolean) = Screens.await(10_000, done)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The view itself, then every descendant, depth first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun fields(d: AlertDialog) = views(d.window!!.decorView).filterIsInstance<EditText>()

    private fun checkBox() = views(dialog().window!!.decorView).filterIsInstance<CheckBox>().single()

    /**
     * zip stops at the shorter list, so fields beyond the given values keep their text.
     */
    private fun fill(vararg values: String) = fields(dialog()).zip(values).forEach { (field, value) -> field.setText(value) }

    private fun tick() { checkBox().isChecked = true }

    private fun press() {
        // Then idles the main looper, so the dialog's handling has run before the caller asserts.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row titled [text] in the open option menu. */
    private fun tap(text: String) = Screens.tapInMenu(text)

    private fun getString(id: Int) = app.getString(id)
}
