/*
 * Builds, for each test, the chain Android would build. connect() arms DictationService from the
 * home screen, creates HelloService and calls its protected onServiceConnected by reflection, then
 * opens the test area, whose views become the service's accessibility tree through see(). focus()
 * and elsewhere() start the service's input method on an editor; the overlay windows then appear
 * in the shadow WindowManager, where bubble, reply, card() and tap() find them by title and text.
 * Results are read back from the shadow input connection's commitText and deleteSurroundingText
 * calls. Because takes and drafts finish on other threads, tests poll with Screens.await and
 * advance the main looper explicitly.
 */
package de.ralnezo.flowhello

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.provider.Settings
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import example.refiner.ShadowLocalSocket
import example.refiner.StandInModel
import example.refiner.StandInPrograms
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityInputConnection
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * HelloService, driven the way Android drives it: dictation armed from the home screen, the
 * accessibility service connected, its input method started on the test area's reply field, and that
 * screen's views as the accessibility tree. Its overlay windows are tapped as a person taps them.
 * Speech is espeak-ng's voice on the microphone, recognised by the sherpa-onnx stand-in; a reply is drafted by the
 * on-device model stand-ins in stubs/hosts/example/refiner. The setup screen is walked from the home screen.
 */
@RunWith(RobolectricTestRunner::class)
class HelloServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("hello", Context.MODE_PRIVATE)
    /**
     * lateinit because connect() builds both controllers before each test and disconnect()
     * destroys them.
     */
    private lateinit var dictation: ServiceController<DictationService>
    private lateinit var hello: ServiceController<HelloService>
    /**
     * Getters, so each access reads the service and screen that connect() built for the current
     * test.
     */
    private val service get() = hello.get()
    private lateinit var screen: Activity
    private val field get() = screen.findViewById<EditText>(R.id.consierge_demo_reply)

    @Before
    fun connect() {
        FakeKeyStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Screens.click(Screens.home(), uiString(R.string.ui_enable_the_dictation_button_for_your_text_fields))
        dictation = Robolectric.buildService(DictationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        hello = Robolectric.buildService(HelloService::class.java).create()
        // AccessibilityService.onServiceConnected is protected, so calling it as the system does
        // after binding needs reflection with isAccessible.
        HelloService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // The test area's views become the service's accessibility tree through see().
        screen = Screens.fromHome(uiString(R.string.ui_test_area))
    }

    @After
    fun disconnect() {
        hello.destroy(); dictation.destroy()
        // SupportReport.last outlives a test, so it is reset to keep the next test's checks from
        // seeing an old issue.
        ShadowAudioRecord.clearSource(); SupportReport.last = null
    }

    // --- jobs ---

    @Test
    fun bubbleOnEligibleFieldsOnly() {
        focus("Hallo")
        assertEquals(uiString(R.string.ui_start_dictation_hold_to_speak_drag_to_move), bubble?.contentDescription)
        // A password variation on the same field is enough to lose the bubble on the next focus();
        // focus in the other app's message field brings it back.
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        focus()
        assertNull(bubble)
        elsewhere("com.whatsapp")
        assertNotNull(bubble)
        // Switching WhatsApp off in the preferences hides it at once; an app outside the list never gets it.
        prefs.edit().putBoolean("allowWhatsApp", false).commit(); ShadowLooper.idleMainLooper()
        assertNull(bubble)
        elsewhere("com.example.notes")
        assertNull(bubble)
    }

    @Test
    fun tapDictatesAtTheCursorThenUndoes() {
        // say() returns a check that turns true once the whole phrase has been played; the take is
        // stopped only then, so it holds all the words.
        val said = say("thank you very much my friend")
        focus("Hallo ")
        bubble!!.performClick()
        // ■ is the recording mode; the second click stops the take, and the text is committed at
        // cursor 6.
        assertEquals("■", bubble!!.mode)
        Screens.await(10_000, said)
        bubble!!.performClick()
        Screens.await(10_000) { inserted().isNotEmpty() }
        val receipt = service.undoReceipt!!
        assertEquals(listOf(receipt.inserted), inserted())
        assertEquals("Hallo " to 6, receipt.before to receipt.cursor)
        // The editor takes the text and reports its cursor; the bubble then offers undo.
        edited(receipt.after, 6, receipt.after.length - 6)
        assertEquals(app.exp("Eingefügt · tippen zum Rückgängigmachen"), bubble!!.contentDescription)
        bubble!!.performClick()
        tap(app.exp("Ganze Einfügung rückgängig"))
        // Undo deletes the inserted length before the cursor and nothing after it, as
        // deleteSurroundingText(length, 0).
        assertEquals(listOf(receipt.inserted.length to 0), input().deleteSurroundingTextArguments.map { it.first to it.second })
    }

    @Test
    fun holdDictatesUntilRelease() {
        val said = say("thank you very much my friend")
        focus()
        touch(MotionEvent.ACTION_DOWN)
        // Advancing the main looper 300 ms lets the press count as a hold, which switches the
        // bubble to recording.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(uiString(R.string.ui_recording_release_to_finish_or_drag_onto_the_x_to_discard), bubble!!.contentDescription)
        Screens.await(10_000, said)
        touch(MotionEvent.ACTION_UP)
        // … is the mode after release while the take is being recognised, before the text arrives.
        assertEquals("…", bubble!!.mode)
        Screens.await(10_000) { inserted().isNotEmpty() }
        assertEquals(listOf(service.undoReceipt!!.inserted), inserted())
    }

    /** While a take records, the bubble's bars follow the microphone's level; with the waveform off the square stays. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recordingBubbleFollowsTheLevelWhileTheWaveformIsOn() {
        // again loops the phrase, so the level keeps changing for as long as pictures() samples
        // it.
        say("thank you very much my friend", again = true)
        focus()
        bubble!!.performClick()
        /** The bubble's pictures at three levels of the microphone. */
        fun pictures(): Set<List<Int>> {
            // Each poll advances the looper 100 ms. A picture is drawn only for a level not seen
            // before, until three levels are seen, so equal pictures mean the level did not change
            // the drawing.
            val levels = HashSet<Float>(); val seen = HashSet<List<Int>>()
            Screens.await(10_000) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                val b = bubble!!
                if (levels.add(DictationService.active!!.level)) {
                    val picture = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888).also { b.draw(Canvas(it)) }
                    seen += IntArray(b.width * b.height).also { picture.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }.toList()
                }
                levels.size >= 3
            }
            return seen
        }
        // NATIVE graphics mode makes draw() fill real pixels, so with the waveform on, different
        // levels give different pictures; with wave off, all three levels draw the same picture.
        assertTrue(pictures().size > 1)
        prefs.edit().putBoolean("wave", false).commit()
        assertEquals(1, pictures().size)
    }

    @Test
    fun reviewBeforeInsert() {
        // commit() writes the preference synchronously, so it is stored before the take starts.
        prefs.edit().putBoolean("reviewBeforeInsert", true).commit()
        val said = say("thank you very much my friend")
        focus("Hallo ")
        // The take ends on the review card, and nothing is committed until the selected changes
        // are inserted.
        dictate(said) { app.exp("Original und Vorschlag · Änderungen prüfen") in card() }
        assertTrue(inserted().isEmpty())
        tap(app.exp("Ausgewählte Änderungen einfügen"))
        assertEquals(1, inserted().size)
        assertTrue(inserted().single().isNotBlank())
    }

    @Test
    fun fieldChangeDiscardsTheTake() {
        say("thank you very much my friend")
        focus("Hallo ")
        bubble!!.performClick()
        // The person taps elsewhere in the field while recording.
        service.inputMethod!!.onUpdateSelection(6, 6, 2, 2, -1, -1)
        assertEquals(uiString(R.string.ui_switching_fields_discards_the_current_recording), ShadowToast.getTextOfLatestToast())
        Screens.await(10_000) { DictationService.active!!.label == "●" }
        assertEquals("●", bubble!!.mode)
        assertTrue(inserted().isEmpty())
    }

    /** The on-device reply model (the refiner stand-ins) drafts a reply to the demo chat; Insert puts it in the field. */
    @Test
    @Config(shadows = [ShadowLocalSocket::class])
    fun replyDraftedForTheDemoChatAndInserted() {
        // The native programs go into a folder that nativeLibraryDir is pointed at, and a model
        // file is written where the refiner model's file lies, so that a draft can run through the
        // shadowed LocalSocket.
        val native = File(app.dataDir, "native").also(StandInPrograms::write)
        app.applicationInfo.nativeLibraryDir = native.path
        StandInModel.writeModelFile(RefinerModel.QWEN.file(app))
        focus()
        // The first tap asks to enable replies; after Enable, the second tap starts preparing a
        // draft from the chat.
        reply!!.performClick()
        tap(uiString(R.string.ui_enable))
        reply!!.performClick()
        assertTrue(uiString(R.string.ui_preparing_reply) in card())
        val chat = screen.findViewById<ViewGroup>(R.id.consierge_demo_messages)
        // The reply's messages are the chat's TextViews, in screen order.
        assertEquals((0 until chat.childCount).map { (chat.getChildAt(it) as TextView).text.toString() }, service.reply!!.messages)
        Screens.await(10_000) { uiString(R.string.ui_your_reply_suggestion) in card() }
        // The draft card shows the model's answer (the stand-in answers with the prompt's own example) below its heading.
        val draft = card().let { it[it.lastIndexOf(uiString(R.string.ui_your_reply_suggestion)) + 1] }
        assertEquals("Bis wann soll ich dir Bescheid geben?", draft)
        tap(uiString(R.string.ui_insert))
        assertEquals(listOf(draft), inserted())
        assertNull(service.reply)
    }

    @Test
    fun setupStepsAndLanguagePractice() {
        // Listing HelloService as enabled makes step 1 show it as connected.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, HelloService::class.java).flattenToString())
        val setup = Screens.fromHome(uiString(R.string.ui_setup_access))
        fun shows(vararg texts: String) = Screens.texts(setup).let { shown -> texts.forEach { assertTrue("$it in $shown", it in shown) } }
        shows(uiString(R.string.ui_setup_step_step_1_of_3, 1), uiString(R.string.ui_allow_access),
            uiString(R.string.ui_connected_consierge_can_insert_text_at_the_cursor))
        Screens.click(setup, uiString(R.string.ui_next))
        // The chat example drops the filler and the final period.
        shows(uiString(R.string.ui_setup_step_step_1_of_3, 2), uiString(R.string.ui_choose_writing_style),
            uiString(R.string.ui_example_for_whatsapp), *StyleCategory.entries.map { it.label }.toTypedArray(),
            uiString(R.string.ui_dictated_1_s_nwritten_2_s, "Ähm, danke für heute. Hashtag Team. Super.", "danke für heute. Hashtag Team. Super"))
        Screens.click(setup, uiString(R.string.ui_next))
        shows(uiString(R.string.ui_setup_step_step_1_of_3, 3), uiString(R.string.ui_practice_dictation_and_replies),
            uiString(R.string.ui_hold_and_release), uiString(R.string.ui_open_example_chat), uiString(R.string.model_speech_detail))
        // The practice microphone: a short tap asks to hold longer, holding then sliding onto the X cancels, and
        // holding and releasing in place completes the exercise.
        val microphone = ArrayList<View>().also { setup.window.decorView.findViewsWithText(it,
            uiString(R.string.ui_hold_the_practice_microphone), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        val at = IntArray(2).also(microphone::getLocationOnScreen)
        // right is 80% across the microphone's width; x is half the view's height in from its left
        // edge, the spot a hold slides to in order to cancel.
        val right = at[0] + microphone.width * 0.8f; val x = at[0] + microphone.height / 2f; val y = at[1] + microphone.height / 2f
        // A press released at once is too short and asks for a longer hold.
        Screens.touch(microphone, MotionEvent.ACTION_DOWN, right, y); Screens.touch(microphone, MotionEvent.ACTION_UP, right, y)
        shows(uiString(R.string.ui_hold_the_practice_microphone_a_little_longer_then_release))
        // 300 ms of looper time turns the press into a hold.
        Screens.touch(microphone, MotionEvent.ACTION_DOWN, right, y); ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        shows(uiString(R.string.ui_held_down_release_now))
        Screens.touch(microphone, MotionEvent.ACTION_MOVE, x, y); Screens.touch(microphone, MotionEvent.ACTION_UP, x, y)
        shows(uiString(R.string.ui_cancelled_hold_the_button_again))
        Screens.touch(microphone, MotionEvent.ACTION_DOWN, right, y); ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        Screens.touch(microphone, MotionEvent.ACTION_UP, right, y)
        shows(uiString(R.string.ui_done_when_dictating_releasing_stops_the_recording))
        // On step 3 the saved setupStep is 2; finishing the setup removes the key.
        assertEquals(2, prefs.getInt("setupStep", -1))
        Screens.click(setup, uiString(R.string.ui_finish_setup))
        assertTrue(setup.isFinishing)
        assertFalse(prefs.contains("setupStep"))
        // Language practice: English chosen on the speech screen, then its test field with an English example.
        val mode = Screens.fromHome(uiString(R.string.ui_speech_model_and_server))
        // The current language's label opens the language menu, where English is chosen.
        Screens.click(mode, DictationLanguage.from(prefs).label)
        Screens.tapInMenu(uiString(R.string.ui_english))
        val practice = Screens.follow(mode) { Screens.click(it, uiString(R.string.ui_test_dictation)) }
        // The test dictation screen shows the English example and language but none of the setup
        // practice, and it does not bring setupStep back.
        val shown = Screens.texts(practice)
        assertTrue(uiString(R.string.ui_test_dictation_example, "Please send the blue folder to the office.") in shown)
        assertTrue(uiString(R.string.ui_english) in shown)
        assertFalse(uiString(R.string.ui_hold_and_release) in shown)
        assertFalse(prefs.contains("setupStep"))
    }

    @Test
    fun emptyChatGivesTheNoMessageCard() {
        prefs.edit().putBoolean("replyEnabled", true).commit()
        // With every message view removed, a draft has no incoming message to answer.
        screen.findViewById<ViewGroup>(R.id.consierge_demo_messages).removeAllViews()
        focus()
        reply!!.performClick()
        assertTrue(SupportIssue.NO_INCOMING.heading in card())
        assertEquals(SupportIssue.NO_INCOMING, SupportReport.last)
    }

    @Test
    fun chatStylePickedForTheNextDictation() {
        AdaptiveStyleStore.configure(app, 7, true, true)
        ConversationChoice.create(app, app.packageName, StyleCategory.PRIVATE, "Anna")
        val said = say("thank you very much my friend")
        focus()
        window(R.string.ui_consierge_chat_style)!!.performClick()
        // Choosing the conversation created above applies its style to the next dictation.
        tap("Anna")
        assertEquals(uiString(R.string.ui_chat_style_selected_for_the_next_dictation), ShadowToast.getTextOfLatestToast())
        dictate(said) { inserted().isNotEmpty() }
        // The dictation was learned for Anna's chat.
        assertEquals(1, AdaptiveStyleStore.scopes(app).single { it.alias == "Anna" }.count)
    }

    @Test
    fun hiddenForTenMinutesFromHome() {
        focus("Hallo")
        val home = Screens.home()
        Screens.click(home, uiString(R.string.ui_hide_for_10_minutes))
        assertNull(bubble)
        // A new focus event with 150 ms of looper time still brings no bubble while it is hidden.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED))
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        assertNull(bubble)
        Screens.click(home, uiString(R.string.ui_show_again_now))
        assertNotNull(bubble)
        Screens.click(home, uiString(R.string.ui_hide_for_10_minutes))
        // Advancing the clock 10 minutes ends the hiding on its own, without the show row.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10)); ShadowLooper.idleMainLooper()
        assertNotNull(bubble)
    }

    // --- rules ---

    /** Without the Qwen model or a LAN server, a draft ends in the "model missing" card. */
    @Test
    fun replyWithoutTheModelGivesTheMissingCard() {
        prefs.edit().putBoolean("replyEnabled", true).commit()
        focus()
        reply!!.performClick()
        Screens.await(10_000) { SupportIssue.MODEL_MISSING.heading in card() }
        assertEquals(SupportIssue.MODEL_MISSING, SupportReport.last)
    }

    /** A quoted lone question gets a local follow-up; Insert re-reads the chat and refuses once it changed. */
    @Test
    fun quotedQuestionFollowUpInsertedOnlyWhileTheChatStands() {
        prefs.edit().putBoolean("replyEnabled", true).commit()
        val followUp = "Hast du dazu schon eine Bestätigung?"
        // Focus moves to a chat quoting a lone question; the draft is the fixed follow-up, offered
        // although no model file is placed.
        elsewhere("com.whatsapp", quoted("Wann beginnt das Konzert?"))
        reply!!.performClick()
        assertTrue(followUp in card())
        tap(uiString(R.string.ui_insert))
        assertEquals(listOf(followUp), inserted())
        reply!!.performClick()
        // Swapping the tree for one quoting a different question before Insert makes the service
        // refuse, and the committed texts stay unchanged.
        shadowOf(service).setRootInActiveWindow(whatsApp(quoted("Wo ist das Konzert?")))
        tap(uiString(R.string.ui_insert))
        assertEquals(uiString(R.string.ui_conversation_or_text_field_changed_please_request_another_suggest), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(followUp), inserted())
    }

    @Test
    fun editorPolicyEligibility() {
        val text = InputType.TYPE_CLASS_TEXT
        // The helper passes the same package and type as both the editor and the node values; its
        // trailing parameters toggle password, extra app and view id.
        fun allows(pkg: String, type: Int, ime: Int = 0, extra: Boolean = false, id: String? = null, password: Boolean = false) =
            EditorPolicy.allowsNode(pkg, type, ime, pkg, type, true, password, extra, id)
        assertTrue(allows("com.whatsapp", text or InputType.TYPE_TEXT_FLAG_MULTI_LINE))
        assertFalse(allows("com.whatsapp", text, password = true))
        assertFalse(allows("com.whatsapp", text or InputType.TYPE_TEXT_VARIATION_URI))
        assertFalse(allows("com.whatsapp", InputType.TYPE_CLASS_NUMBER))
        // Incognito keyboards (no personalised learning) are refused.
        assertFalse(allows("com.whatsapp", text, ime = 0x01000000))
        // A node from a package other than the editor's is refused even with matching types.
        assertFalse(EditorPolicy.allowsNode("com.whatsapp", text, 0, "com.evil", text, true, false))
        // Added apps: only multi-line, message or search fields; unknown apps never.
        assertFalse(allows("com.example.notes", text or InputType.TYPE_TEXT_FLAG_MULTI_LINE))
        assertTrue(allows("com.example.notes", text or InputType.TYPE_TEXT_FLAG_MULTI_LINE, extra = true))
        assertFalse(allows("com.example.notes", text, extra = true))
        assertTrue(allows("com.example.notes", text, extra = true, id = "com.example.notes:id/search_src_text"))
        // Outlook's subject may report a node type of 0.
        assertTrue(EditorPolicy.allowsNode("com.microsoft.office.outlook", 49, 0, "com.microsoft.office.outlook", 0, true, false))
        assertFalse(EditorPolicy.allowsNode("com.whatsapp", text, 0, "com.whatsapp", 0, true, false))
        // Insertion needs one known cursor and no composition.
        assertTrue(EditorPolicy.canInsert(3, 3, -1, -1, 3, 3))
        assertFalse(EditorPolicy.canInsert(3, 3, 2, 3, 3, 3))
        assertFalse(EditorPolicy.canInsert(1, 3, -1, -1))
        assertFalse(EditorPolicy.canInsert(3, 3, -1, -1, 5, 5))
        assertTrue(EditorPolicy.canInsert(-1, -1, -1, -1, 5, 5, nodeCursorReliable = false))
        assertFalse(EditorPolicy.canInsert(-1, -1, -1, -1))
    }

    @Test
    fun dictationDelivery() {
        // Each callback appends to log, so the expected list traces the four calls. A normal take
        // inserts and remembers the formatted text, and private or lab inserts the raw text, lab
        // also calling its hook. A blank formatted text falls back to inserting raw without
        // remembering.
        val log = ArrayList<String>()
        fun deliver(private: Boolean, lab: Boolean, formatted: String) = DictationDelivery.deliver("raw", private, lab,
            { formatted }, { log += "insert $it" }, { log += "lab" }, { log += "remember $it" })
        deliver(false, false, "Raw.")
        deliver(true, false, "Raw.")
        deliver(false, true, "Raw.")
        deliver(false, false, " ")
        assertEquals(listOf("insert Raw.", "remember Raw.", "insert raw", "insert raw", "lab"), log)
    }

    // --- driving ---

    /** A person taps into the reply field holding [text], cursor at its end; the service's input method starts on it. */
    private fun focus(text: String = "") {
        // see() publishes the tree before input starts, and onCreateInputConnection fills the
        // EditorInfo with the field's type and selection.
        field.setText(text); field.requestFocus(); field.setSelection(text.length)
        see()
        val editor = EditorInfo().also { field.onCreateInputConnection(it); it.packageName = app.packageName }
        shadowOf(service).startInput(editor)
        ShadowLooper.idleMainLooper()
    }

    /** The editor applies an insertion of [length] at [from]: new text and cursor, reported to the input method. */
    private fun edited(text: String, from: Int, length: Int) {
        field.setText(text); field.setSelection(from + length)
        see()
        // Mirrors the editor's own update: the old selection at from, the new one after the
        // insertion, and no composition.
        service.inputMethod!!.onUpdateSelection(from, from, from + length, from + length, -1, -1)
        ShadowLooper.idleMainLooper()
    }

    /** The screen as the service reads it. Android reports ids and visibility; a node made from a view lacks them. */
    private fun see() = shadowOf(service).setRootInActiveWindow(node(screen.window.decorView))

    private fun node(v: View): AccessibilityNodeInfo = v.createAccessibilityNodeInfo().also { n ->
        n.isVisibleToUser = v.isShown
        // id > 0 skips views without an id; getResourceName throws for ids with no resource name,
        // hence runCatching and null.
        if (v.id > 0) n.viewIdResourceName = runCatching { v.resources.getResourceName(v.id) }.getOrNull()
        // Children are converted recursively, so the whole decor view becomes one node tree.
        if (v is ViewGroup) for (i in 0 until v.childCount) shadowOf(n).addChild(node(v.getChildAt(i)))
    }

    /** Focus moves to the message field of another app [pkg], below [above]. */
    private fun elsewhere(pkg: String, above: AccessibilityNodeInfo? = null) {
        // For the package that whatsApp() builds, the composer has an id and [above] sits over it;
        // any other package gets a composer with no id.
        shadowOf(service).setRootInActiveWindow(if (pkg == "com.whatsapp") whatsApp(above) else chat(pkg, children = listOf(composer(pkg, null))))
        val type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        shadowOf(service).startInput(EditorInfo().apply { packageName = pkg; inputType = type; initialSelStart = 0; initialSelEnd = 0 })
        ShadowLooper.idleMainLooper()
    }

    private fun whatsApp(above: AccessibilityNodeInfo?) =
        chat("com.whatsapp", children = listOfNotNull(above, composer("com.whatsapp", "entry")))

    /** WhatsApp's reply preview above the composer, quoting [text]. */
    private fun quoted(text: String) = chat("com.whatsapp", "composer_quoted_message_frame", box = Rect(0, 1880, 1080, 1990), children = listOf(
        chat("com.whatsapp", "quoted_text", text, Rect(20, 1890, 900, 1980)),
        chat("com.whatsapp", "quoted_preview_cancel", box = Rect(950, 1890, 1050, 1940)).apply { isClickable = true },
    ))

    /** The microphone hears espeak-ng say [words], then silence (or the words [again]), four times faster than real time. True once said. */
    private fun say(words: String, again: Boolean = false): () -> Boolean {
        // The sherpa-onnx stand-in needs the speech model's files only to exist.
        ModelCatalog.speech.forEach { File(app.filesDir, it.path).apply { parentFile!!.mkdirs(); writeText("stand-in") } }
        val wav = File.createTempFile("speech", ".wav").apply { deleteOnExit() }
        check(ProcessBuilder("espeak-ng", "-w", wav.path, words).start().waitFor() == 0)
        val data = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val rate = data.getInt(24)
        // Resamples to 16 kHz by taking the nearest earlier source sample; the rate comes from
        // header offset 24 and the samples from after the 44-byte header. For example, 22,050
        // source samples at 22,050 Hz give 16,000 samples, with sample i taken from source index i
        // × 22,050 / 16,000.
        val voice = ShortArray(((data.limit() - 44) / 2L * 16_000 / rate).toInt()) { data.getShort(44 + 2 * (it.toLong() * rate / 16_000).toInt()) }
        // heard is advanced on the thread reading the microphone and read by the returned check on
        // the test thread, hence atomic.
        val heard = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                // Past the end of the voice, getOrElse supplies silence, or with again the voice
                // from its start, by index modulo its length.
                for (i in 0 until size) buffer[offset + i] = voice.getOrElse(heard.getAndIncrement()) { if (again) voice[it % voice.size] else 0 }
                return size
            }
        })
        return { heard.get() >= voice.size }
    }

    /** Tap to record, tap to stop once [said], then wait for [until]. */
    private fun dictate(said: () -> Boolean, until: () -> Boolean) {
        bubble!!.performClick()
        Screens.await(10_000, said)
        bubble!!.performClick()
        Screens.await(10_000, until)
    }

    private fun touch(action: Int) = Screens.touch(bubble!!, action, 10f, 10f)

    /**
     * All views the service added through WindowManager, in the order they were added; window()
     * takes the last one whose title matches, so the newest overlay wins.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
    private fun window(title: Int) = windows.lastOrNull { (it.layoutParams as WindowManager.LayoutParams).title == uiString(title) }
    /**
     * as SpeechButton? gives null when no dictation window is shown.
     */
    private val bubble get() = window(R.string.ui_consierge_dictation) as SpeechButton?
    private val reply get() = window(R.string.ui_consierge_reply)

    /** The texts of the open card. */
    private fun card(): List<String> = windows.filter { it !is SpeechButton }.flatMap(::texts)
    /**
     * Collects TextView texts depth-first across each window given, here every non-bubble window.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /** Taps the card's row or button labelled [label]. */
    private fun tap(label: String) {
        // A row matches when its content description starts with the label and a period, and a
        // Button matches on its text. The first match across the non-bubble windows is clicked,
        // and a missing one fails the test.
        fun find(v: View): View? = v.takeIf { it.contentDescription?.startsWith("$label.") == true || it is Button && it.text == label }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        windows.filter { it !is SpeechButton }.firstNotNullOfOrNull(::find)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The shadow of the service's current input connection records the commitText and
     * deleteSurroundingText calls made on it, in call order.
     */
    private fun input() = Shadow.extract<ShadowAccessibilityInputConnection>(service.inputMethod!!.currentInputConnection)
    private fun inserted() = input().commitTextArguments.map { it.text().toString() }
}
