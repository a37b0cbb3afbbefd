/*
 * Drives DictationService under Robolectric: tests arm it as the home screen does, feed a scripted
 * microphone through ShadowAudioRecord, and wait for background work by polling while idling the
 * main looper. take() is the common path: begin, wait until the microphone has played all its
 * audio, call finishTake, then wait for the result callback. Server tests route HttpsURLConnection
 * to a local SpeechHost by swapping the process-wide default socket factory. tearDown therefore
 * has to put that factory back, and it also destroys the service and clears the audio source. The
 * remaining tests call SegmentedDictation, AudioRequest and ServerSpeech directly.
 */
package de.ralnezo.flowhello

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.widget.EditText
import android.widget.TextView
import example.speech.SpeechHost
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper

/**
 * Dictation from the home screen: arming the service, local takes (pocketsphinx behind the sherpa-onnx
 * stand-in), the speech server route (stubs/hosts/example/speech) and cancel. The microphone plays
 * espeak-ng speech made at run time; pocketsphinx hears it poorly, so tests check flow, not words.
 * Conscrypt is off: as the first provider it breaks the JDK's TLS, which the app's HttpsURLConnection uses here.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DictationTest {
    /**
     * JUnit builds a new instance for each test, so these start fresh; prefs is read to check what
     * arming and saving stored.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("hello", Context.MODE_PRIVATE)
    private var service: ServiceController<DictationService>? = null
    private var host: SpeechHost? = null
    /**
     * Captured before any useHost call replaces the process-wide default, so tearDown can restore
     * it for later tests.
     */
    private val sslDefault: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    /** What the result callback got. */
    private class Result(val text: String?, val error: String?)

    /** Plays [speech], then silence (at a pace, so a take waits for its stop), as the microphone. */
    private class Microphone(private val speech: ShortArray) : ShadowAudioRecord.AudioRecordSource {
        // Written by whichever thread reads the AudioRecord and polled by the test thread, hence
        // @Volatile.
        @Volatile var delivered = 0
        override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            // With 100 samples and size 64, the first read returns 64, the second 36, and every
            // later read returns a full buffer of zeros.
            val n = minOf(size, speech.size - delivered)
            // Silence comes at 10 ms per read, so the take keeps running without spinning until
            // finishTake or cancel ends it.
            if (n == 0) { buffer.fill(0, offset, offset + size); Thread.sleep(10); return size }
            speech.copyInto(buffer, offset, delivered, delivered + n)
            delivered += n
            return n
        }
        val drained get() = delivered == speech.size
    }

    @Before
    fun setUp() {
        FakeKeyStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
        host?.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(sslDefault)
    }

    @Test
    fun armShowsNotificationWithHideShowAndStop() {
        val svc = arm()
        assertSame(svc, DictationService.active)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, svc.foregroundServiceType)
        assertEquals(uiString(R.string.ui_ready_record_using_the_text_field_button), text(notification()))
        assertEquals(listOf(uiString(R.string.ui_hide_for_10_min), uiString(R.string.ui_stop_dictation)), actions(notification()))

        // tap() sends the action's PendingIntent and passes the resulting intent to
        // onStartCommand, the way a real tap reaches the service.
        tap(uiString(R.string.ui_hide_for_10_min))
        assertEquals(uiString(R.string.ui_dictation_button_hidden_for_ten_minutes), text(notification()))
        assertTrue(uiString(R.string.ui_show_again_now) in Screens.texts(Screens.home()))
        tap(uiString(R.string.ui_show_now))
        assertEquals(uiString(R.string.ui_ready_record_using_the_text_field_button), text(notification()))

        tap(uiString(R.string.ui_stop_dictation))
        // Stop makes the service stop itself and clears armed; DictationService.active is checked
        // only after the destroy that the system would do next, and service is nulled so tearDown
        // skips it.
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertFalse(prefs.getBoolean("armed", true))
        service!!.destroy(); service = null
        assertNull(DictationService.active)
        assertTrue(uiString(R.string.ui_enable_the_dictation_button_for_your_text_fields) in Screens.texts(Screens.home()))
    }

    @Test
    fun localTakeReachesCallbackAndRecentDictations() {
        placeModel()
        // In SESSION mode, the text that take() records through RecentDictations is expected on
        // the recent dictations screen.
        RecentDictations.setMode(app, HistoryMode.SESSION)
        val result = take(arm(), speech)
        assertNull(result.error)
        assertTrue(result.text!!.isNotBlank())
        val recent = Screens.fromHome(uiString(R.string.ui_recent_dictations))
        assertTrue(result.text in Screens.texts(recent))
    }

    @Test
    fun takeOverThirtySecondsIsRecognisedInWindows() {
        placeModel()
        // With live preview on, this take must give two previews, one after each recognised
        // window, each joining all windows so far with spaces; the final text equals the last
        // preview.
        prefs.edit().putBoolean("liveTranscriptPreview", true).apply()
        val svc = arm()
        val previews = mutableListOf<String>()
        svc.onTranscriptPreview = { previews += it }
        // Speech at 0 s and at 16 s, quiet up to 34 s: cut after 15 s at a pause and again at 30 s.
        val long = ShortArray(34 * 16_000).also { speech.copyInto(it, 0); speech.copyInto(it, 16 * 16_000) }
        val result = take(svc, long)
        assertNull(result.error)
        assertEquals(2, previews.size)
        assertTrue(previews[1].startsWith(previews[0] + " "))
        assertEquals(previews[1], result.text)
    }

    @Test
    fun saveServerRefusesBadAddress() {
        // An http base is refused: the screen stays open with the check message and the server
        // flag stays off. Fixing only the base and saving again then succeeds.
        val mode = saveServer("http://speech.example/v1", "whisper-1", "sk-test")
        assertFalse(mode.isFinishing)
        assertTrue(uiString(R.string.ui_please_check_the_https_base_url_model_alias_and_api_key) in Screens.texts(mode))
        assertFalse(prefs.getBoolean("server", false))

        type(mode, R.string.ui_https_base_url, "https://speech.example/v1")
        Screens.click(mode, uiString(R.string.ui_save_and_use_server))
        assertTrue(mode.isFinishing)
        assertEquals("https://speech.example/v1", prefs.getString("base", null))
        // The value stored under secret must not contain the typed key as plain text.
        assertFalse(prefs.getString("secret", "")!!.contains("sk-test"))
        assertTrue(uiString(R.string.ui_via_litellm) in Screens.texts(Screens.home()))
    }

    @Test
    fun serverTakeIsRecognisedByTheServer() {
        useHost("sk-test")
        saveServer(host!!.base, "whisper-1", "sk-test")
        val result = take(arm(), speech)
        assertNull(result.error)
        // The host records each request it accepts; this take sends exactly one, and its
        // recognised text comes back unchanged as the result.
        val request = host!!.requests.single()
        assertTrue(request.text.isNotBlank())
        assertEquals(request.text, result.text)
        assertEquals("whisper-1", request.fields["model"])
        assertTrue(request.samples >= speech.size)
    }

    @Test
    fun wrongServerKeyIsReportedAsRefusal() {
        useHost("sk-test")
        saveServer(host!!.base, "whisper-1", "sk-wrong")
        val result = take(arm(), speech)
        assertNull(result.text)
        assertEquals(uiString(R.string.ui_litellm_returned_http_1_s_check_url_alias_and_access, 401), result.error)
        // The 401 answer appears with its code in the error, and the host records no request.
        assertTrue(host!!.requests.isEmpty())
    }

    @Test
    fun cancelledTakeReportsNothing() {
        placeModel()
        val svc = arm()
        val mic = Microphone(speech).also { m -> ShadowAudioRecord.setSourceProvider { m } }
        var result: Result? = null
        svc.begin(liveEdit = false) { text, _, _, error -> result = Result(text, error) }
        // ■ is the label while recording; waiting for ● after cancel shows that the take has
        // ended.
        assertEquals("■", svc.label)
        await { mic.delivered > 0 }
        svc.cancel()
        await { svc.label == "●" }
        // Runs anything the cancelled take posted to the main thread, so a late callback would
        // have set result before this check.
        ShadowLooper.idleMainLooper()
        assertNull(result)
        assertEquals(uiString(R.string.ui_ready_record_using_the_text_field_button), text(notification()))
    }

    @Test
    fun segmentedDictationCutsWindowsOfAtMostThirtySeconds() {
        val sizes = mutableListOf<Int>()
        val windows = mutableListOf<ShortArray>()
        val previews = mutableListOf<String>()
        // The second window recognises as blank.
        val segments = SegmentedDictation({ w -> windows += w; sizes += w.size; if (sizes.size == 2) " " else "w${sizes.size}" }, { previews += it })
        // 1,600 blocks of 640 make 1,024,000 samples, which is 64 s at 16 kHz: two 30 s windows of
        // 480,000 and a last one of 64,000 (4 s).
        val block = ShortArray(640) { 7 }
        repeat(1_600) { segments.offer(block, block.size) }
        assertFalse(segments.full)
        // The blank second window is left out of the joined text and gives no preview, so the
        // previews step from w1 to w1 w3.
        assertEquals("w1 w3", segments.finish())
        assertEquals(listOf(480_000, 480_000, 64_000), sizes)
        assertEquals(listOf("w1", "w1 w3"), previews)
        // Recognised windows are not kept.
        assertTrue(windows.all { w -> w.all { it.toInt() == 0 } })

        // 300 s is full; a closed take throws CancellationException, and a failure surfaces as itself.
        val full = SegmentedDictation({ "" }, {})
        // 300 s, or 4,800,000 samples, fills the take; after close(), finish() throws
        // CancellationException instead of returning a text.
        full.offer(ShortArray(300 * 16_000), 300 * 16_000)
        assertTrue(full.full)
        full.close()
        assertThrows(CancellationException::class.java) { full.finish() }
        val broken = SegmentedDictation({ throw UnsatisfiedLinkError("no runtime") }, {})
        broken.offer(block, block.size)
        assertThrows(UnsatisfiedLinkError::class.java) { broken.finish() }
    }

    @Test
    fun audioRequestBuildsMultipartWavAndChecksAddresses() {
        val body = AudioRequest.multipart(shortArrayOf(1, -2, 32767), "whisper-1", "b", DictationLanguage.DE)
        // ISO-8859-1 maps each byte to one char, so indexOf on the text gives byte offsets into
        // body.
        val text = String(body, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("--b\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\nwhisper-1\r\n"))
        assertTrue("name=\"language\"\r\n\r\nde\r\n" in text)
        assertTrue("name=\"response_format\"\r\n\r\njson\r\n" in text)
        assertTrue(text.endsWith("\r\n--b--\r\n"))
        assertFalse("language" in String(AudioRequest.multipart(ShortArray(0), "whisper-1", "b"), Charsets.ISO_8859_1))
        assertTrue("name=\"language\"\r\n\r\nen\r\n" in String(AudioRequest.multipart(ShortArray(0), "whisper-1", "b", DictationLanguage.EN), Charsets.ISO_8859_1))
        // The WAV header is read little-endian in its standard order. Three samples are 6 data
        // bytes, so the RIFF size is 36 + 6 = 42 and the byte rate 16,000 × 2 = 32,000, with block
        // align 2 and 16 bits.
        val wav = ByteBuffer.wrap(body, text.indexOf("RIFF"), 50).order(ByteOrder.LITTLE_ENDIAN)
        val tag = { String(ByteArray(4).also { wav.get(it) }, Charsets.ISO_8859_1) }
        assertEquals("RIFF", tag()); assertEquals(36 + 6, wav.int)
        assertEquals("WAVE", tag()); assertEquals("fmt ", tag()); assertEquals(16, wav.int)
        assertEquals(listOf(1, 1), listOf(wav.short.toInt(), wav.short.toInt()))
        assertEquals(listOf(16_000, 32_000), listOf(wav.int, wav.int))
        assertEquals(listOf(2, 16), listOf(wav.short.toInt(), wav.short.toInt()))
        assertEquals("data", tag()); assertEquals(6, wav.int)
        assertEquals(listOf(1, -2, 32767), List(3) { wav.short.toInt() })
        // An empty alias, one with a space and one carrying a CRLF header line are each refused.
        for (alias in listOf("", "whisper 1", "whisper-1\r\nX: y"))
            assertThrows(IllegalArgumentException::class.java) { AudioRequest.multipart(ShortArray(0), alias, "b") }

        // The base is trimmed, a trailing slash is dropped and /audio/transcriptions is appended,
        // with or without a path.
        assertEquals("https://h.example/v1/audio/transcriptions", AudioRequest.endpoint(" https://h.example/v1/ ").toString())
        assertEquals("https://h.example/audio/transcriptions", AudioRequest.endpoint("https://h.example").toString())
        // Each of these throws: plain http, user info, a query, a base already ending in the
        // endpoint, and an empty host.
        for (base in listOf("http://h.example/v1", "https://user@h.example/v1", "https://h.example/v1?k=1", "https://h.example/v1/audio/transcriptions", "https:///v1"))
            assertThrows(Exception::class.java) { AudioRequest.endpoint(base) }
    }

    @Test
    fun serverSpeechKeepsItsKeyAndReportsFailures() {
        useHost("sk-test")
        val silence = ShortArray(8_000)
        // No key stored yet: an empty key is refused.
        assertThrows(IllegalArgumentException::class.java) { ServerSpeech.save(app, host!!.base, "whisper-1", "") }
        ServerSpeech.save(app, host!!.base, "whisper-1", "sk-test")
        val secret = prefs.getString("secret", null)
        // An empty key saved after one is stored keeps the old secret while the alias changes to
        // whisper-2, which the next request carries.
        ServerSpeech.save(app, host!!.base, "whisper-2", "")
        assertEquals(secret, prefs.getString("secret", null))
        // The lambda is the cancel check: false lets the request go out, and true makes transcribe
        // throw CancellationException.
        ServerSpeech.transcribe(app, silence, DictationLanguage.AUTO) { false }
        assertEquals("whisper-2", host!!.requests.single().fields["model"])

        assertThrows(CancellationException::class.java) { ServerSpeech.transcribe(app, silence, DictationLanguage.AUTO) { true } }
        // ServerSocket(0) takes a free port and use closes it, so nothing listens there and the
        // failed connection is reported as Unavailable.
        val closed = ServerSocket(0).use { it.localPort }
        ServerSpeech.save(app, "https://localhost:$closed/v1", "whisper-1", "")
        val failure = assertThrows(ServerSpeech.Unavailable::class.java) { ServerSpeech.transcribe(app, silence, DictationLanguage.AUTO) { false } }
        assertEquals(uiString(R.string.ui_litellm_is_unreachable_check_the_connection_and_https_address), failure.message)
    }

    /** Taps the home screen's enable row and starts the service it asks for, as the system would. */
    private fun arm(): DictationService {
        Screens.click(Screens.home(), uiString(R.string.ui_enable_the_dictation_button_for_your_text_fields))
        // The click asks the system to start DictationService; nextStartedService returns that
        // intent, which the test starts with start id 1.
        val intent = shadowOf(app).nextStartedService
        service = Robolectric.buildService(DictationService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    /** Records [audio] the way HelloService does: begin, the user's stop once it is spoken, the result. */
    private fun take(svc: DictationService, audio: ShortArray): Result {
        val mic = Microphone(audio).also { m -> ShadowAudioRecord.setSourceProvider { m } }
        val ticket = RecentDictations.ticket(svc)
        val server = prefs.getBoolean("server", false)
        var result: Result? = null
        svc.begin(liveEdit = false) { text, _, elapsed, error ->
            result = Result(text, error)
            // Only a take with text and no error goes into recent dictations, under the ticket
            // taken before begin.
            if (error == null && text != null) RecentDictations.record(svc, ticket, text, app.packageName, server, "", elapsed)
        }
        assertEquals("■", svc.label)
        // Stopping only after the microphone is drained puts the whole clip into the take.
        await { mic.drained }
        svc.finishTake()
        await { result != null }
        return result!!
    }

    private fun await(done: () -> Boolean) {
        // Polls every 20 ms for up to 90 s, idling the main looper each turn so that callbacks the
        // service posts there run while the test waits.
        val end = System.nanoTime() + 90_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /** The model files LocalSpeech requires; the stand-in only needs them to exist. */
    private fun placeModel() = ModelCatalog.speech.forEach {
        // Parent folders are made first, since catalog paths may lie in subfolders of filesDir.
        File(app.filesDir, it.path).apply { parentFile!!.mkdirs(); writeText("placeholder") }
    }

    private fun useHost(key: String) {
        host = SpeechHost(key, File("target/speech-host"))
        // The client context's socket factory becomes the default so that the app's
        // HttpsURLConnection reaches the host over TLS.
        HttpsURLConnection.setDefaultSSLSocketFactory(host!!.clientContext.socketFactory)
    }

    /** Opens the speech screen from home, fills the server section and saves it. */
    private fun saveServer(base: String, alias: String, key: String): Activity {
        val mode = Screens.fromHome(uiString(R.string.ui_speech_model_and_server))
        Screens.click(mode, uiString(R.string.ui_litellm_server))
        type(mode, R.string.ui_https_base_url, base)
        type(mode, R.string.ui_model_alias, alias)
        type(mode, R.string.ui_api_key, key)
        Screens.click(mode, uiString(R.string.ui_save_and_use_server))
        return mode
    }

    private fun type(activity: Activity, label: Int, value: String) {
        val field = Screens.find(activity.window.decorView, uiString(label)) as TextView
        activity.findViewById<EditText>(field.labelFor)!!.setText(value)
    }

    /**
     * The dictation notification is read from the shadow NotificationManager by id 31.
     */
    private fun notification(): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(31)
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.toString()
    private fun actions(n: Notification) = n.actions.map { it.title.toString() }

    /** Taps a notification action; the system hands its intent to the service. */
    private fun tap(title: String) {
        notification().actions.single { it.title.toString() == title }.actionIntent.send()
        // Start id 2 follows arm()'s 1; the looper is then idled so the notification reflects the
        // action.
        service!!.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        ShadowLooper.idleMainLooper()
    }

    companion object {
        /** About 4 s of espeak-ng speech as 16 kHz mono 16-bit samples, made in target/ once per run. */
        val speech: ShortArray by lazy {
            // Lazy, so espeak-ng and sox run once per class load and only when a test needs
            // speech; both must be on the path.
            val dir = File("target/dictation-speech").apply { mkdirs() }
            val wav = File(dir, "espeak.wav")
            val raw = File(dir, "speech.raw")
            run("espeak-ng", "-w", wav.path, "Hello world. This is a short test of the dictation service.")
            // sox turns the WAV into headerless 16 kHz mono signed 16-bit little-endian samples,
            // which are read back below with that byte order.
            run("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", "-t", "raw", raw.path)
            val shorts = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            ShortArray(shorts.remaining()).also { shorts.get(it) }
        }

        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            // Output is read to its end before waitFor, so a full pipe cannot stall the process,
            // and it goes into the failure message on a nonzero exit.
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "${command[0]} failed: $output" }
        }
    }
}
