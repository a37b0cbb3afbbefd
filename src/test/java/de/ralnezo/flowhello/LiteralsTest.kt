/*
 * Checks each text rule through the call that uses it. WritingRules.apply handles word rules,
 * snippets, fillers and styles, WritingRules.difference turns a correction into a word pair,
 * DirectCorrection handles spoken self-corrections, DictationLanguagePolicy picks the text
 * language and GermanCardinals reads German number words. Two tests drive interactive parts. One
 * sends synthetic touches to a SpeechButton wired to BubbleGesture and records every callback in
 * order. The other feeds the LAN screen with discovery and resolve callbacks through Robolectric's
 * ShadowNsdManager. Most assertions compare whole output strings, so any change in spacing or
 * punctuation shows up.
 */
package de.ralnezo.flowhello

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress
import java.util.UUID

/** The patterns, word lists and symbols the rules rest on, each through the call that uses it. */
@RunWith(RobolectricTestRunner::class)
class LiteralsTest {

    @Test
    fun writingRulesApplyWordsSnippetsFillersAndStyles() {
        // Word rules map a lowercase spoken form to its written form.
        val words = listOf(WordRule("konsierge", "Consierge"), WordRule("firma", "Firma"))
        // The snippet key is a whole lowercase phrase, so it can match a full utterance or,
        // inline, a phrase inside one.
        val snippets = listOf(WordRule("meine adresse", "Hauptstr. 1, Berlin"))
        // Fixes the rule lists and the two flags (true, false), so each assertion varies only
        // style, inline mode and language, with German as the default.
        fun apply(raw: String, style: WritingStyle, inline: Boolean = false, language: TextLanguage = TextLanguage.GERMAN) =
            WritingRules.apply(raw, words, snippets, true, style, false, inline, language)
        // Word rules apply, fillers and their commas go, links and addresses stay untouched
        assertEquals("Schick das an Consierge und max@firma.de.", apply("Schick das, äh, an konsierge hm und max@firma.de.", WritingStyle.CASUAL))
        // The word rule is not applied inside the link. Unlike the previous line, the expected
        // text also drops the final period.
        assertEquals("Siehe https://firma.de/konsierge bitte", apply("Siehe https://firma.de/konsierge bitte.", WritingStyle.CASUAL))
        // With English as the language, "um" counts as a filler and both of its commas go with it.
        assertEquals("Ich komme morgen", apply("Ich komme, um, morgen.", WritingStyle.CASUAL, language = TextLanguage.ENGLISH))
        // Even with an undetermined language, "Uh" is removed, and the remaining word is not
        // capitalized.
        assertEquals("okay", apply("Uh, okay.", WritingStyle.CASUAL, language = TextLanguage.UNDETERMINED))
        // An utterance made only of a filler gives an empty string, not null.
        assertEquals("", apply("Ähm.", WritingStyle.BUSINESS))
        // A snippet replaces the whole utterance despite its final period, or a phrase inside when inline
        assertEquals("Hauptstr. 1, Berlin", apply("Meine Adresse.", WritingStyle.BUSINESS))
        // Inline, only the phrase is replaced. BUSINESS style then adds the final period that the
        // input lacked.
        assertEquals("Das ist Hauptstr. 1, Berlin.", apply("Das ist meine Adresse", WritingStyle.BUSINESS, inline = true))
        // Styles: hashtags, relaxed lower-casing, kept atomic final tokens, enthusiastic marks
        assertEquals("Danke. #Berlin", apply("Danke. Hashtag Berlin.", WritingStyle.SOCIAL))
        // RELAXED lower-cases the leading capitals but keeps the all-caps word, and it drops the
        // final period.
        assertEquals("hallo, bitte DAS Team", apply("Hallo, Bitte DAS Team.", WritingStyle.RELAXED))
        // The abbreviation keeps its last dot even though CASUAL otherwise strips a final period.
        assertEquals("Siehe z.B.", apply("Siehe z.B.", WritingStyle.CASUAL))
        // ENTHUSIASTIC turns a final period into one exclamation mark; the next line shows that
        // three marks also collapse to one.
        assertEquals("Das war super!", apply("Das war super.", WritingStyle.ENTHUSIASTIC))
        assertEquals("Das war super!", apply("Das war super!!!", WritingStyle.ENTHUSIASTIC))
    }

    @Test
    fun correctionBecomesAWordRule() {
        // Only the single differing word is returned, as the pair (as written first, as
        // corrected).
        assertEquals(WordRule("Jana", "Janna"), WritingRules.difference("Ich treffe Jana morgen.", "Ich treffe Janna morgen."))
        // A different final mark ("." against "!") is ignored; only the changed word forms the
        // rule.
        assertEquals(WordRule("konsierge", "Consierge"), WritingRules.difference("Schick es an konsierge.", "Schick es an Consierge!"))
        // Identical sentences give no rule.
        assertNull(WritingRules.difference("Ich treffe Jana.", "Ich treffe Jana."))
    }

    @Test
    fun spokenCorrectionReplacesTheValue() {
        // The value before the marker is replaced by the value after it, and the marker with its
        // commas disappears.
        assertEquals("Wir treffen uns um 16 Uhr.", DirectCorrection.apply("Wir treffen uns um 15 Uhr, nein, um 16 Uhr."))
        // Number words are handled like digits.
        assertEquals("Es kostet dreißig Euro.", DirectCorrection.apply("Es kostet zwanzig, nein, dreißig Euro."))
        // "besser gesagt" also works as a marker, and numbers with a decimal comma are kept whole.
        assertEquals("Es kostet 13,50 Euro.", DirectCorrection.apply("Es kostet 12,50, besser gesagt 13,50 Euro."))
        // Both values start with the same lead word "am", so it appears once in the result.
        assertEquals("Treffen am Dienstag.", DirectCorrection.apply("Treffen am Montag, ich meine am Dienstag."))
        // A different lead word or no second value is no correction
        assertNull(DirectCorrection.apply("Treffen am Montag, ich meine um Dienstag."))
        // After "nein" comes no matching value, so the result is null.
        assertNull(DirectCorrection.apply("Ich komme, nein, ich bleibe."))
    }

    @Test
    fun textLanguageFollowsItsWords() {
        // German words are recognized while the setting is AUTO.
        assertEquals(TextLanguage.GERMAN, DictationLanguagePolicy.textLanguage("Heißt das für mich?", DictationLanguage.AUTO))
        // English text is recognized even though German is the chosen dictation language.
        assertEquals(TextLanguage.ENGLISH, DictationLanguagePolicy.textLanguage("Please send it today", DictationLanguage.DE))
        // Mixed German and English words give UNDETERMINED.
        assertEquals(TextLanguage.UNDETERMINED, DictationLanguagePolicy.textLanguage("Hallo, see you", DictationLanguage.DE))
        // German text under the EN setting gives UNDETERMINED rather than GERMAN, so the setting
        // affects the result.
        assertEquals(TextLanguage.UNDETERMINED, DictationLanguagePolicy.textLanguage("Bitte schick den Termin", DictationLanguage.EN))
    }

    @Test
    fun germanNumberWords() {
        // Covers teens, tens, "und" compounds, hundreds and a thousands compound (22 × 1000 + 300
        // = 22300).
        val values = mapOf("zwölf" to 12, "neunzehn" to 19, "zwanzig" to 20, "einundzwanzig" to 21, "neunundneunzig" to 99,
            "dreihundertfünfundvierzig" to 345, "zweiundzwanzigtausenddreihundert" to 22300)
        values.forEach { (word, value) -> assertEquals(word, value, GermanCardinals.value(word)) }
        // An empty word and an ill-formed compound both give null instead of a number.
        assertNull(GermanCardinals.value(""))
        assertNull(GermanCardinals.value("zweizwanzig"))
    }

    @Test
    fun floatingBubbleDragTapAndCancel() {
        // Lays the button out at 200 × 80, so every touch coordinate below falls inside it.
        val button = SpeechButton(Screens.app).apply { layout(0, 0, 200, 80) }
        val calls = mutableListOf<String>()
        var mode = "●"
        // Each callback appends a tag to calls, and the mode lambda reads the current symbol. The
        // expected list at the end therefore checks both which callbacks fire and their order.
        val gesture = BubbleGesture(button, { button }, { mode }, { true }, { calls += "hold"; true }, { calls += "release" },
            { calls += "cancel" }, { }, { dx, _ -> calls += "move $dx" }, { calls += "drop $it" })
        button.setOnTouchListener(gesture); button.setOnClickListener { calls += "click" }
        // When idle, moving beyond the slop drags the bubble
        Screens.touch(button, MotionEvent.ACTION_DOWN, 150f, 40f); Screens.touch(button, MotionEvent.ACTION_MOVE, 100f, 40f)
        Screens.touch(button, MotionEvent.ACTION_UP, 100f, 40f)
        // While recording a tap opens the take; while processing a tap on the X cancels it
        mode = "■"; button.setMode(mode)
        // In the "■" mode a tap reaches the click listener, so "click" is recorded and no "hold".
        Screens.touch(button, MotionEvent.ACTION_DOWN, 150f, 40f); Screens.touch(button, MotionEvent.ACTION_UP, 150f, 40f)
        mode = "…"; button.setMode(mode)
        // In the "…" mode a tap at x=40, near the left edge of the 200 px button, is taken as the
        // cancel target.
        Screens.touch(button, MotionEvent.ACTION_DOWN, 40f, 40f); Screens.touch(button, MotionEvent.ACTION_UP, 40f, 40f)
        // "hold" and "release" never appear, so none of these gestures count as a hold.
        assertEquals(listOf("move -50", "drop true", "click", "cancel"), calls)
    }

    @Test
    fun lanSearchListsAdvertisedServers() {
        val lan = Screens.fromHome(uiString(R.string.lan_title))
        Screens.click(lan, lan.getString(R.string.lan_search))
        // Some services are reported with a final dot and some without, so the screen must accept
        // both forms.
        val nsd = Shadow.extract<ShadowNsdManager>(lan.getSystemService(NsdManager::class.java))
        // Android reports a found service's type with or without the final dot
        val services = listOf("Werkstatt" to "_consierge-llm._tcp", "Büro" to "_consierge-llm._tcp.").map { (name, type) ->
            NsdServiceInfo().apply { serviceName = name; serviceType = type }
        }
        // single() also asserts that exactly one discovery listener is registered for the type.
        services.forEach { nsd.getDiscoveryListeners(LanDiscovery.TYPE)!!.single().onServiceFound(it) }
        for ((index, service) in services.withIndex()) {
            // Idles the looper so the screen's resolve request for this service exists. Otherwise
            // getResolveListeners gives null, orEmpty skips the resolve and the final assertion
            // fails.
            ShadowLooper.idleMainLooper()
            val resolved = NsdServiceInfo().apply {
                serviceName = service.serviceName; serviceType = LanDiscovery.TYPE; port = 8443
                // Each server gets its own host address, differing by index in the last byte.
                host = InetAddress.getByAddress(byteArrayOf(192.toByte(), 168.toByte(), 1, (20 + index).toByte()))
                // A random id per server keeps the two resolved services distinct.
                setAttribute("id", UUID.randomUUID().toString()); setAttribute("proto", "1")
                setAttribute("tls", "1"); setAttribute("auth", "bearer")
            }
            nsd.getResolveListeners(service).orEmpty().forEach { it.onServiceResolved(resolved) }
        }
        // Lets the screen process the resolve callbacks before its texts are read.
        ShadowLooper.idleMainLooper()
        assertTrue(Screens.texts(lan).toString(), Screens.texts(lan).containsAll(listOf("Werkstatt", "Büro")))
    }
}
