package de.ralnezo.flowhello

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The patterns, word lists and symbols the rules rest on (issue 4), each through the call that uses it. */
@RunWith(RobolectricTestRunner::class)
class LiteralsTest {

    @Test
    fun setupStyleExampleDropsTheFillerAndFinalPeriod() {
        val setup = Screens.fromHome(uiString(R.string.ui_setup_access))
        Screens.click(setup, uiString(R.string.ui_next))
        val example = uiString(R.string.ui_dictated_1_s_nwritten_2_s,
            "Ähm, danke für heute. Hashtag Team. Super.", "danke für heute. Hashtag Team. Super")
        assertTrue(Screens.texts(setup).toString(), example in Screens.texts(setup))
    }

    @Test
    fun writingRulesApplyWordsSnippetsFillersAndStyles() {
        val words = listOf(WordRule("konsierge", "Consierge"), WordRule("firma", "Firma"))
        val snippets = listOf(WordRule("meine adresse", "Hauptstr. 1, Berlin"))
        fun apply(raw: String, style: WritingStyle, inline: Boolean = false, language: TextLanguage = TextLanguage.GERMAN) =
            WritingRules.apply(raw, words, snippets, true, style, false, inline, language)
        // Word rules apply, fillers and their commas go, links and addresses stay untouched
        assertEquals("Schick das an Consierge und max@firma.de.", apply("Schick das, äh, an konsierge hm und max@firma.de.", WritingStyle.CASUAL))
        assertEquals("Siehe https://firma.de/konsierge bitte", apply("Siehe https://firma.de/konsierge bitte.", WritingStyle.CASUAL))
        assertEquals("Ich komme morgen", apply("Ich komme, um, morgen.", WritingStyle.CASUAL, language = TextLanguage.ENGLISH))
        assertEquals("okay", apply("Uh, okay.", WritingStyle.CASUAL, language = TextLanguage.UNDETERMINED))
        assertEquals("", apply("Ähm.", WritingStyle.BUSINESS))
        // A snippet replaces the whole utterance despite its final period, or a phrase inside when inline
        assertEquals("Hauptstr. 1, Berlin", apply("Meine Adresse.", WritingStyle.BUSINESS))
        assertEquals("Das ist Hauptstr. 1, Berlin.", apply("Das ist meine Adresse", WritingStyle.BUSINESS, inline = true))
        // Styles: hashtags, relaxed lower-casing, kept atomic final tokens, enthusiastic marks
        assertEquals("Danke. #Berlin", apply("Danke. Hashtag Berlin.", WritingStyle.SOCIAL))
        assertEquals("hallo, bitte DAS Team", apply("Hallo, Bitte DAS Team.", WritingStyle.RELAXED))
        assertEquals("Siehe z.B.", apply("Siehe z.B.", WritingStyle.CASUAL))
        assertEquals("Das war super!", apply("Das war super.", WritingStyle.ENTHUSIASTIC))
        assertEquals("Das war super!", apply("Das war super!!!", WritingStyle.ENTHUSIASTIC))
    }

    @Test
    fun correctionBecomesAWordRule() {
        assertEquals(WordRule("Jana", "Janna"), WritingRules.difference("Ich treffe Jana morgen.", "Ich treffe Janna morgen."))
        assertEquals(WordRule("konsierge", "Consierge"), WritingRules.difference("Schick es an konsierge.", "Schick es an Consierge!"))
        assertNull(WritingRules.difference("Ich treffe Jana.", "Ich treffe Jana."))
    }

    @Test
    fun spokenCorrectionReplacesTheValue() {
        assertEquals("Wir treffen uns um 16 Uhr.", DirectCorrection.apply("Wir treffen uns um 15 Uhr, nein, um 16 Uhr."))
        assertEquals("Es kostet dreißig Euro.", DirectCorrection.apply("Es kostet zwanzig, nein, dreißig Euro."))
        assertEquals("Es kostet 13,50 Euro.", DirectCorrection.apply("Es kostet 12,50, besser gesagt 13,50 Euro."))
        assertEquals("Treffen am Dienstag.", DirectCorrection.apply("Treffen am Montag, ich meine am Dienstag."))
        // A different lead word or no second value is no correction
        assertNull(DirectCorrection.apply("Treffen am Montag, ich meine um Dienstag."))
        assertNull(DirectCorrection.apply("Ich komme, nein, ich bleibe."))
    }

    @Test
    fun textLanguageFollowsItsWords() {
        assertEquals(TextLanguage.GERMAN, DictationLanguagePolicy.textLanguage("Heißt das für mich?", DictationLanguage.AUTO))
        assertEquals(TextLanguage.ENGLISH, DictationLanguagePolicy.textLanguage("Please send it today", DictationLanguage.DE))
        assertEquals(TextLanguage.UNDETERMINED, DictationLanguagePolicy.textLanguage("Hallo, see you", DictationLanguage.DE))
        assertEquals(TextLanguage.UNDETERMINED, DictationLanguagePolicy.textLanguage("Bitte schick den Termin", DictationLanguage.EN))
    }

    @Test
    fun germanNumberWords() {
        val values = mapOf("zwölf" to 12, "neunzehn" to 19, "zwanzig" to 20, "einundzwanzig" to 21, "neunundneunzig" to 99,
            "dreihundertfünfundvierzig" to 345, "zweiundzwanzigtausenddreihundert" to 22300)
        values.forEach { (word, value) -> assertEquals(word, value, GermanCardinals.value(word)) }
        assertNull(GermanCardinals.value(""))
        assertNull(GermanCardinals.value("zweizwanzig"))
    }

    @Test
    fun rewriteMustKeepFactsNegationsAndAddresses() {
        val original = "Wir treffen uns nicht am Montag um zwanzig Uhr. Infos: https://firma.de/a und max@firma.de."
        assertTrue(TransformationGuard.accepts(original, "Kein Treffen Montag, 20 Uhr. Infos: https://firma.de/a, max@firma.de."))
        assertFalse(TransformationGuard.accepts(original, "Kein Treffen Dienstag, 20 Uhr. Infos: https://firma.de/a, max@firma.de."))
        assertFalse(TransformationGuard.accepts(original, "Kein Treffen Montag, 21 Uhr. Infos: https://firma.de/a, max@firma.de."))
        assertFalse(TransformationGuard.accepts(original, "Treffen Montag, 20 Uhr. Infos: https://firma.de/a, max@firma.de."))
        assertFalse(TransformationGuard.accepts(original, "Kein Treffen Montag, 20 Uhr. Infos: https://andere.de/a, max@firma.de."))
        assertFalse(TransformationGuard.accepts(original, "Kein Treffen Montag, 20 Uhr. Infos: https://firma.de/a, eva@firma.de."))
        assertTrue(TransformationGuard.accepts("Es kostet zwanzig Euro.", "It costs twenty euros."))
        assertFalse(TransformationGuard.accepts("Das klappt nie.", "Das klappt."))
        assertFalse(TransformationGuard.accepts("No, thanks.", "Thanks."))
    }

    @Test
    fun serverRequestAddressAliasAndWav() {
        assertEquals("https://stt.example/v1/audio/transcriptions", AudioRequest.endpoint(" https://stt.example/v1/ ").toString())
        assertEquals("https://stt.example/audio/transcriptions", AudioRequest.endpoint("https://stt.example").toString())
        assertThrows(IllegalArgumentException::class.java) { AudioRequest.endpoint("https://stt.example/v1/audio/transcriptions/") }
        assertThrows(IllegalArgumentException::class.java) { AudioRequest.multipart(ShortArray(0), "whisper 1", "b") }
        assertThrows(IllegalArgumentException::class.java) { AudioRequest.multipart(ShortArray(0), "", "b") }
        val body = AudioRequest.multipart(shortArrayOf(1, -1), "whisper-1", "b")
        val text = String(body, Charsets.ISO_8859_1)
        assertTrue(text.contains("name=\"model\"\r\n\r\nwhisper-1\r\n"))
        val wav = ByteBuffer.wrap(body, text.indexOf("RIFF"), 48).order(ByteOrder.LITTLE_ENDIAN)
        val header = ByteArray(44).also { wav.get(it) }
        assertEquals("RIFF", String(header, 0, 4)); assertEquals("WAVEfmt ", String(header, 8, 8)); assertEquals("data", String(header, 36, 4))
        assertEquals(40, ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        assertEquals(listOf<Short>(1, -1), listOf(wav.short, wav.short))
    }

    @Test
    fun serverLanguageHint() {
        fun language(choice: DictationLanguage) = Regex("name=\"language\"\r\n\r\n(.*)\r\n")
            .find(String(AudioRequest.multipart(ShortArray(0), "whisper-1", "b", choice)))?.groupValues?.get(1)
        assertEquals("de", language(DictationLanguage.DE))
        assertEquals("en", language(DictationLanguage.EN))
        assertNull(language(DictationLanguage.AUTO))
    }

    @Test
    fun searchFieldOfAnotherAppIsKnownByItsViewId() {
        val line = InputType.TYPE_CLASS_TEXT
        fun allows(viewId: String) = EditorPolicy.allowsNode("org.example.notes", line, 0, "org.example.notes", line,
            editable = true, password = false, extra = true, viewId = viewId)
        assertTrue(allows("org.example.notes:id/search_src_text"))
        assertFalse(allows("org.example.notes:id/title"))
    }

    @Test
    fun practiceMicrophoneHoldTapAndCancel() {
        val setup = Screens.fromHome(uiString(R.string.ui_setup_access))
        Screens.click(setup, uiString(R.string.ui_next)); Screens.click(setup, uiString(R.string.ui_next))
        val bubble = findBubble(setup.window.decorView)!!
        val at = IntArray(2).also(bubble::getLocationOnScreen)
        val right = at[0] + bubble.width * 0.8f; val x = at[0] + bubble.height / 2f; val y = at[1] + bubble.height / 2f
        fun shows(id: Int) = assertTrue(uiString(id), uiString(id) in Screens.texts(setup))
        // A short tap only asks to hold longer
        touch(bubble, MotionEvent.ACTION_DOWN, right, y); touch(bubble, MotionEvent.ACTION_UP, right, y)
        shows(R.string.ui_hold_the_practice_microphone_a_little_longer_then_release)
        // Holding, then sliding onto the X and releasing cancels
        touch(bubble, MotionEvent.ACTION_DOWN, right, y); ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        shows(R.string.ui_held_down_release_now)
        touch(bubble, MotionEvent.ACTION_MOVE, x, y); touch(bubble, MotionEvent.ACTION_UP, x, y)
        shows(R.string.ui_cancelled_hold_the_button_again)
        // Holding and releasing in place completes the exercise
        touch(bubble, MotionEvent.ACTION_DOWN, right, y); ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        touch(bubble, MotionEvent.ACTION_UP, right, y)
        shows(R.string.ui_done_when_dictating_releasing_stops_the_recording)
    }

    @Test
    fun floatingBubbleDragTapAndCancel() {
        val button = SpeechButton(Screens.app).apply { layout(0, 0, 200, 80) }
        val calls = mutableListOf<String>()
        var mode = "●"
        val gesture = BubbleGesture(button, { button }, { mode }, { true }, { calls += "hold"; true }, { calls += "release" },
            { calls += "cancel" }, { }, { dx, _ -> calls += "move $dx" }, { calls += "drop $it" })
        button.setOnTouchListener(gesture); button.setOnClickListener { calls += "click" }
        // When idle, moving beyond the slop drags the bubble
        touch(button, MotionEvent.ACTION_DOWN, 150f, 40f); touch(button, MotionEvent.ACTION_MOVE, 100f, 40f)
        touch(button, MotionEvent.ACTION_UP, 100f, 40f)
        // While recording a tap opens the take; while processing a tap on the X cancels it
        mode = "■"; button.setMode(mode)
        touch(button, MotionEvent.ACTION_DOWN, 150f, 40f); touch(button, MotionEvent.ACTION_UP, 150f, 40f)
        mode = "…"; button.setMode(mode)
        touch(button, MotionEvent.ACTION_DOWN, 40f, 40f); touch(button, MotionEvent.ACTION_UP, 40f, 40f)
        assertEquals(listOf("move -50", "drop true", "click", "cancel"), calls)
    }

    @Test
    fun lanSearchListsAdvertisedServers() {
        val lan = Screens.fromHome(uiString(R.string.lan_title))
        Screens.click(lan, lan.getString(R.string.lan_search))
        val nsd = Shadow.extract<ShadowNsdManager>(lan.getSystemService(NsdManager::class.java))
        // Android reports a found service's type with or without the final dot
        val services = listOf("Werkstatt" to "_consierge-llm._tcp", "Büro" to "_consierge-llm._tcp.").map { (name, type) ->
            NsdServiceInfo().apply { serviceName = name; serviceType = type }
        }
        services.forEach { nsd.getDiscoveryListeners(LanDiscovery.TYPE)!!.single().onServiceFound(it) }
        for ((index, service) in services.withIndex()) {
            ShadowLooper.idleMainLooper()
            val resolved = NsdServiceInfo().apply {
                serviceName = service.serviceName; serviceType = LanDiscovery.TYPE; port = 8443
                host = InetAddress.getByAddress(byteArrayOf(192.toByte(), 168.toByte(), 1, (20 + index).toByte()))
                setAttribute("id", UUID.randomUUID().toString()); setAttribute("proto", "1")
                setAttribute("tls", "1"); setAttribute("auth", "bearer")
            }
            nsd.getResolveListeners(service).orEmpty().forEach { it.onServiceResolved(resolved) }
        }
        ShadowLooper.idleMainLooper()
        assertTrue(Screens.texts(lan).toString(), Screens.texts(lan).containsAll(listOf("Werkstatt", "Büro")))
    }

    private fun findBubble(view: View): SpeechButton? = when (view) {
        is SpeechButton -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findBubble(view.getChildAt(it)) }
        else -> null
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        MotionEvent.obtain(now, now, action, x, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        ShadowLooper.idleMainLooper()
    }
}
