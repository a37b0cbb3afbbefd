/*
 * Drives model setup against ModelHost, both on the model screen and through ModelInstaller
 * directly. @Before makes the host's address the JVM's default proxy and its trust the default SSL
 * socket factory, and @After restores both, closes the host and puts the original catalog entries
 * back. The restore is needed because pin writes into ModelCatalog's shared lists. The host serves
 * files at catalog URL paths; stopNext cuts off or slows down the next transfer, which lets tests
 * reach network errors, progress, resume and cancel. Screen tests wait on visible texts with
 * await, and installer tests inspect host.requests and the files left in filesDir.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlin.random.Random

/**
 * Model setup from the home screen against ModelHost, the stand-in for the model host. The screen
 * builds its installer with the default opener, so the JVM's proxy and TLS defaults lead it to the
 * stand-in; tests that build an installer hand the stand-in to its opener. The real model files
 * can't be had, so where a download must install, the catalog's speech entries are pinned to the
 * stand-in's files for the test (same paths and URLs, their hashes).
 */
@RunWith(RobolectricTestRunner::class)
class ModelSetupTest {
    /**
     * The host takes the host name of the refiner entry's URL, so requests for catalog URLs are
     * answered by it.
     */
    private val host = ModelHost(URL(ModelCatalog.qwen.url).host)
    /**
     * A copy of the speech entries taken before any pinning, so restore can put the original
     * values back.
     */
    private val original = ModelCatalog.speech.toList()
    private lateinit var proxies: ProxySelector
    private lateinit var sockets: SSLSocketFactory
    private val files get() = Screens.app.filesDir

    @Before
    fun routeToHost() {
        proxies = ProxySelector.getDefault()
        sockets = HttpsURLConnection.getDefaultSSLSocketFactory()
        // Every default connection now goes through the host's address as its proxy, whatever the
        // URL's host.
        ProxySelector.setDefault(ProxySelector.of(host.address))
        HttpsURLConnection.setDefaultSSLSocketFactory(host.trust)
    }

    @After
    fun restore() {
        ProxySelector.setDefault(proxies)
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets)
        host.close()
        // pin writes each index of both speech and all, and all begins with speech, so this
        // restores the speech part of all as well.
        original.forEachIndexed { index, asset -> pin(index, asset) }
    }

    @Test
    fun checkShowsEachModelReadyOrMissing() {
        // Writes the exact served bytes to each catalog path, so every speech file matches its
        // pinned hash.
        speechFiles().forEachIndexed { index, bytes ->
            File(files, original[index].path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        }
        // A refiner file with the wrong contents must count as missing, not ready.
        File(files, ModelCatalog.qwen.path).apply { parentFile!!.mkdirs() }.writeText("not the Qwen model")
        val screen = open()
        assertEquals(uiString(R.string.model_ready), state(screen, R.string.model_speech))
        assertEquals(uiString(R.string.model_missing), state(screen, R.string.model_qwen))
        // No file exists for this model, so it shows missing.
        assertEquals(uiString(R.string.model_missing), state(screen, R.string.model_spokenly))

        // Appending to the fourth file (index 3) breaks its hash. After the re-check, the whole
        // speech card reads missing because of one bad file.
        File(files, original[3].path).appendText("changed")
        Screens.click(screen, uiString(R.string.expansion_model_check))
        // Waits for the check to finish before the state is read.
        await(screen, uiString(R.string.model_done))
        assertEquals(uiString(R.string.model_missing), state(screen, R.string.model_speech))
    }

    @Test
    fun downloadShowsProgressAndResumesAfterAnInterruption() {
        // The first file is the 3,000,000-byte random one served at the encoder path.
        val encoder = speechFiles().first()
        val screen = open()
        // The host cuts the first download after 2,000,000 bytes, which must leave a network error
        // and a kept partial.
        host.stopNext(2_000_000)
        download(screen, R.string.model_download_speech)
        await(screen, uiString(R.string.model_network_error))
        assertEquals(uiString(R.string.model_missing), state(screen, R.string.model_speech))

        // The second run stalls after 2,500,000 bytes without failing, so the progress text can be
        // awaited while it stalls.
        host.stopNext(2_500_000, crawl = true)
        // Progress shows at most every 300 ms of the screen's clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        download(screen, R.string.model_download_speech)
        await(screen, uiString(R.string.model_progress_known, "encoder.int8.onnx", 2L, 3L))
        // Lets the stalled transfer run to its end.
        host.release()
        await(screen, uiString(R.string.model_done))
        assertEquals(uiString(R.string.model_ready), state(screen, R.string.model_speech))
        val resumed = host.requests.last { it.path.endsWith("/encoder.int8.onnx") }
        // The resumed request starts at 2,000,000, where the first run was cut, so the partial was
        // kept and reused.
        assertEquals("bytes=2000000-", resumed.range)
        // The final file equals the served bytes, so the partial and the resumed part were joined
        // correctly.
        assertArrayEquals(encoder, File(files, original[0].path).readBytes())
    }

    @Test
    fun downloadOfAWrongFileIsRefusedByItsChecksum() {
        // Serves wrong bytes at the refiner URL while the catalog keeps its own hash, so the
        // checksum must fail.
        host.serve(URL(ModelCatalog.qwen.url).path, "not the Qwen model".toByteArray())
        val screen = open()
        download(screen, R.string.model_download_qwen)
        await(screen, uiString(R.string.model_checksum_error))
        assertEquals(uiString(R.string.model_missing), state(screen, R.string.model_qwen))
        // The refiner directory exists and is empty: neither a partial nor a target is left
        // behind.
        assertEquals(emptyList<String>(), File(files, "refiner").list()!!.toList())
    }

    @Test
    fun importTakesTheFileFromTheDocumentPickerAndRefusesAWrongOne() {
        val screen = open()
        Screens.click(screen, uiString(R.string.model_import))
        // Tapping import starts the picker for a result, and that captured intent is answered
        // below.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fspokenly4.gguf")
        // The content resolver will return these bytes when the app opens the picked document.
        shadowOf(screen.contentResolver).registerInputStreamSupplier(document) { "not Spokenly".byteInputStream() }
        // Delivers the picked document as the picker's result, so the import runs the same check
        // as a download.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        await(screen, uiString(R.string.model_checksum_error))
        assertEquals(uiString(R.string.model_missing), state(screen, R.string.model_spokenly))
        assertEquals(emptyList<String>(), File(files, "refiner").list()!!.toList())
    }

    @Test
    fun cancelStopsARunningDownload() {
        // Three million seeded random bytes, so the content is the same on every run.
        host.serve(URL(ModelCatalog.qwen.url).path, Random(2).nextBytes(3_000_000))
        host.stopNext(1_000_000, crawl = true)
        val screen = open()
        download(screen, R.string.model_download_qwen)
        // The resume partial for this model lives in the refiner directory under this name.
        val partial = File(files, "refiner/.consierge-resume-qwen.gguf.part")
        // Waits until the host stalls at 1,000,000 bytes, so the cancel hits a running transfer.
        Screens.await(10_000) { partial.length() >= 1_000_000L }
        Screens.click(screen, uiString(R.string.model_cancel))
        await(screen, uiString(R.string.model_cancelled))
        assertEquals(uiString(R.string.model_missing), state(screen, R.string.model_qwen))
    }

    @Test
    fun rangeMatchesOnlyTheRestOfTheRecordedFile() {
        // Whitespace around the header is tolerated. The range must run from the start (400) to
        // the last byte (999) of the total (1000), and the total must equal the recorded size (the
        // fourth argument).
        assertTrue(ResumableModel.rangeMatches(" bytes 400-999/1000 ", 400, 1000, 1000))
        // In order: no header, empty, wrong start, wrong end, other total, unknown total, the
        // unsatisfied form, "=" instead of a space, and a total too large for a Long. Each must
        // give false without throwing.
        for (header in listOf(
            null, "", "bytes 0-999/1000", "bytes 400-998/1000", "bytes 400-999/1001", "bytes 400-999/*",
            "bytes */1000", "bytes=400-999/1000", "bytes 400-999/99999999999999999999",
        )) {
            assertFalse(header, ResumableModel.rangeMatches(header, 400, 1000, 1000))
        }
        // The header is valid but disagrees with a recorded size of 999.
        assertFalse(ResumableModel.rangeMatches("bytes 400-999/1000", 400, 1000, 999))
    }

    @Test
    fun aPartialIsResumedOnlyWhileItStillMatchesTheHostsFile() {
        val path = URL(ModelCatalog.qwen.url).path
        val model = Random(3).nextBytes(1_000_000)
        // The entry is pinned to the hash of model, so a full download of model installs.
        val asset = ModelCatalog.qwen.copy(sha256 = ModelHost.sha256(model))
        val target = File(files, asset.path)
        val partial = File(files, "refiner/.consierge-resume-qwen.gguf.part")

        // The host has replaced the file: If-Range no longer matches, so it starts over.
        host.serve(path, Random(4).nextBytes(1_000_000), "\"old\"")
        // Cutting the download at 400,000 leaves a partial recorded with the "old" validator.
        interrupted(asset, 400_000)
        host.serve(path, model, "\"new\"")
        install(asset)
        // The resume sent If-Range "old". The host now has "new", so it sent the whole file and
        // the target equals model.
        assertEquals("\"old\"", host.requests.last().ifRange)
        assertArrayEquals(model, target.readBytes())

        // Same validator, other size: the range disagrees with the recorded total.
        target.delete()
        // Same validator but 1,200,000 bytes, so the partial records that total.
        host.serve(path, Random(5).nextBytes(1_200_000), "\"same\"")
        interrupted(asset, 400_000)
        host.serve(path, model, "\"same\"")
        // The range reply reports 1,000,000 against the recorded 1,200,000, so install fails with
        // ModelSizeFailure and the partial is deleted.
        assertThrows(ModelSizeFailure::class.java) { install(asset) }
        assertFalse(partial.exists())

        // Same validator, shorter than the partial: the host answers 416 and it starts over.
        host.serve(path, Random(6).nextBytes(1_200_000), "\"same\"")
        // A 1,100,000-byte partial is longer than the 1,000,000-byte file served next.
        interrupted(asset, 1_100_000)
        host.serve(path, model, "\"same\"")
        install(asset)
        // The host answered 416, so the retry went out with no Range header at all.
        assertEquals(null, host.requests.last().range)
        assertArrayEquals(model, target.readBytes())

        // A complete partial that fails its checksum is fetched again from the start.
        target.delete()
        // begin records the validator and a total of 1,000,000 directly. The next line fills the
        // partial to that full length with wrong bytes.
        ResumableModel(target, asset.url!!, asset.sha256, asset.maxBytes).begin("\"same\"", 1_000_000)
        partial.writeBytes(Random(7).nextBytes(1_000_000))
        // The partial is complete but fails its hash, so the download starts over without a range.
        install(asset)
        assertEquals(null, host.requests.last().range)
        assertArrayEquals(model, target.readBytes())
    }

    @Test
    fun checkClearsLeftoverPartials() {
        val refiner = File(files, "refiner").apply { mkdirs() }
        // A copy partial, fresh, and still expected to be removed.
        val copy = File(refiner, ".consierge-model-1.part").apply { writeText("x") }
        val recent = File(refiner, ".consierge-resume-qwen.gguf.part").apply { writeText("x") }
        // 86,400,000 ms is one day. A resume partial six days old is kept, one eight days old is
        // removed, so the limit lies between those ages.
        recent.setLastModified(System.currentTimeMillis() - 6L * 86_400_000L)
        val stale = File(files, "ultra-c220037a/.consierge-resume-tokens.txt.part").apply {
            parentFile!!.mkdirs()
            writeText("x")
            setLastModified(System.currentTimeMillis() - 8L * 86_400_000L)
        }
        // Running readiness is enough to trigger the cleanup.
        installer().readiness(ModelTransfer())
        assertFalse(copy.exists())
        assertTrue(recent.exists())
        assertFalse(stale.exists())
    }

    /** Speech files served by the host, the catalog's speech entries pinned to their hashes. */
    private fun speechFiles(): List<ByteArray> {
        // The encoder is 3,000,000 random bytes; the other three files are short texts.
        val bytes = listOf(Random(1).nextBytes(3_000_000)) + listOf("decoder", "joiner", "tokens").map { it.toByteArray() }
        bytes.forEachIndexed { index, it ->
            pin(index, original[index].copy(sha256 = ModelHost.sha256(it)))
            host.serve(URL(original[index].url).path, it)
        }
        return bytes
    }

    /** Puts [asset] at [index] of the catalog's speech list and of its list of all, which begins with speech. */
    @Suppress("UNCHECKED_CAST")
    private fun pin(index: Int, asset: ModelCatalog.Asset) {
        (ModelCatalog.speech as MutableList<ModelCatalog.Asset>)[index] = asset
        (ModelCatalog.all as MutableList<ModelCatalog.Asset>)[index] = asset
    }

    /**
     * Builds an installer whose opener sets the proxy and SSL factory on each connection itself,
     * without relying on the JVM defaults.
     */
    private fun installer() = ModelInstaller(files) { url ->
        (url.openConnection(Proxy(Proxy.Type.HTTP, host.address)) as HttpsURLConnection)
            .apply { sslSocketFactory = host.trust }
    }

    /**
     * The progress callback is ignored, and failures reach the caller as exceptions.
     */
    private fun install(asset: ModelCatalog.Asset) = installer().download(listOf(asset), ModelTransfer(), { _, _, _ -> })

    private fun interrupted(asset: ModelCatalog.Asset, at: Long) {
        host.stopNext(at)
        // The cut makes install throw IOException, which leaves the partial for the next call.
        assertThrows(IOException::class.java) { install(asset) }
    }

    private fun open(): Activity =
        Screens.fromHome(uiString(R.string.model_setup_title)).also { await(it, uiString(R.string.model_done)) }

    /** Taps the download row [row] and Start in its confirm dialog. */
    private fun download(screen: Activity, row: Int) {
        Screens.click(screen, uiString(row))
        // The positive button is Start. Idling afterwards lets the download begin.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The state line of the model card headed [title]. */
    private fun state(screen: Activity, title: Int): String =
        Screens.texts(screen).let { it[it.indexOf(uiString(title)) + 2] }

    /**
     * Gives up after 10,000 ms.
     */
    private fun await(screen: Activity, text: String) = Screens.await(10_000) { text in Screens.texts(screen) }
}
