/*
 * Runs the model setup screen, where the user can check, download, import or fast-install models,
 * with at most one background job at a time. render() rebuilds the whole screen from the ready,
 * message and busy fields. Each model job goes through work(), which sets busy, runs the action on
 * the single worker thread with a fresh ModelTransfer for cancellation, and posts the resulting
 * message back to the UI thread to render again. While busy, the action buttons are disabled and
 * blocksAppUpdate returns true. onDestroy cancels the job and stops the worker, and the destroyed
 * flag keeps late callbacks from touching the screen.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.IOException
import java.util.concurrent.Executors

class ModelSetupActivity : Activity(), AppUpdateWorkOwner {
    /**
     * A single thread runs jobs one after another, and the busy check in work() also keeps a
     * second job from being queued.
     */
    private val worker = Executors.newSingleThreadExecutor()

    private lateinit var installer: ModelInstaller

    /**
     * Holds the asset paths that installer.readiness reported as present. It is written on the
     * worker thread and read by render on the UI thread.
     */
    private var ready = emptySet<String>()

    /**
     * Holds the status text. It is kept in a field so each render can redraw it in the new status
     * card.
     */
    private var message = ""

    /**
     * Stays true from the start of work() until its result is posted back. It gates work(),
     * disables the buttons and is what blocksAppUpdate reports.
     */
    private var busy = false

    /**
     * The running job's cancellation handle, used by the Cancel button. It is cleared when the
     * job's result is applied.
     */
    private var transfer: ModelTransfer? = null

    override fun blocksAppUpdate(): Boolean = busy

    /**
     * Points to the status view from the latest render, so progress and cancel can change its text
     * without a rebuild.
     */
    private var status: TextView? = null

    /**
     * Set in onDestroy and checked by render, work, progress and the completion callback.
     */
    private var destroyed = false

    /**
     * The elapsedRealtime value of the last progress update that was shown. progress() uses it to
     * throttle updates.
     */
    private var lastProgress = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installer = ModelInstaller(filesDir)
        // The first check runs through work(), so the first render already shows the checking
        // message in the busy state.
        scan()
    }

    private fun render() {
        if (destroyed) return
        val screen = ConsiergeScreen(this)
        screen.brand()
        screen.illustratedHeading(
            screen.body,
            R.drawable.art_chip,
            uiString(R.string.model_setup_title),
            uiString(R.string.model_setup_intro),
        )
        val fastAvailable = BootstrapModel.available(this)
        // The fast-install card appears only when BootstrapModel.available reports true.
        if (fastAvailable) {
            val fastInstall = screen.card()
            screen.illustratedHeading(
                fastInstall,
                R.drawable.art_mic,
                uiString(R.string.bootstrap_title),
                uiString(R.string.bootstrap_detail),
            )
            screen.button(fastInstall, uiString(R.string.bootstrap_action), true) {
                ConsiergeDialogBuilder(this)
                    .setTitle(uiString(R.string.bootstrap_title))
                    .setMessage(uiString(R.string.bootstrap_confirm))
                    .setNegativeButton(uiString(R.string.model_later), null)
                    .setPositiveButton(uiString(R.string.model_start)) { _, _ ->
                        work(
                            uiString(R.string.model_preparing),
                            uiString(R.string.bootstrap_done),
                        ) { cancellation ->
                            BootstrapModel.starter(
                                this,
                                installer,
                                cancellation,
                                ::progress,
                            )
                            // Reads readiness again after the bootstrap so the next render shows
                            // what is now installed.
                            ready = installer.readiness(cancellation)
                        }
                    }
                    .show()
            }.isEnabled = !busy
        }
        val note = screen.card()
        screen.text(note, uiString(R.string.model_setup_note))
        screen.text(note, uiString(R.string.expansion_speech_limits))
        screen.text(note, uiString(R.string.expansion_model_resume))
        screen.iconRow(
            note,
            R.drawable.art_chip,
            uiString(R.string.expansion_model_check),
            uiString(R.string.expansion_model_check_detail),
        ) { scan() }.isEnabled = !busy
        val statusCard = screen.card()
        // A polite live region makes screen readers announce each change to the progress text.
        status = screen.text(statusCard, message, 15, screen.ink).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        if (busy) {
            statusCard.addView(ProgressBar(this).apply { isIndeterminate = true })
            screen.button(
                statusCard,
                uiString(R.string.model_cancel),
            ) {
                // This only signals cancellation. The job ends when the worker notices it, and the
                // completion callback then renders the final message.
                transfer?.cancel()
                message = uiString(R.string.model_cancelling)
                status?.text = message
            }
        }
        val speech = screen.card()
        screen.heading(speech, uiString(R.string.model_speech), 19)
        screen.text(speech, uiString(R.string.model_speech_detail))
        // Speech counts as ready only when every path in ModelCatalog.speech is in ready.
        val speechReady = ModelCatalog.speech.all { it.path in ready }
        screen.text(speech, renderState(speechReady))
        screen.iconRow(
            speech,
            R.drawable.art_mic,
            uiString(
                if (speechReady) R.string.expansion_model_reinstall else R.string.model_download_speech,
            ),
            uiString(R.string.model_speech_size),
        ) {
            confirm(uiString(R.string.model_download_speech)) {
                val speechAssets = ModelCatalog.speech
                // replace is computed from ready at click time, so it is true exactly when every
                // speech asset was already present.
                download(speechAssets, speechAssets.all { it.path in ready })
            }
        }.isEnabled = !busy

        val qwen = screen.card()
        screen.heading(qwen, uiString(R.string.model_qwen), 19)
        screen.text(qwen, uiString(R.string.model_qwen_detail))
        screen.text(qwen, renderState(ModelCatalog.qwen.path in ready))
        screen.iconRow(
            qwen,
            R.drawable.art_chat,
            uiString(
                if (ModelCatalog.qwen.path in ready) {
                    R.string.expansion_model_reinstall
                } else {
                    R.string.model_download_qwen
                },
            ),
            uiString(R.string.model_qwen_size),
        ) {
            confirm(uiString(R.string.model_download_qwen)) {
                download(listOf(ModelCatalog.qwen), ModelCatalog.qwen.path in ready)
            }
        }.isEnabled = !busy

        val spokenly = screen.card()
        screen.heading(spokenly, uiString(R.string.model_spokenly), 19)
        screen.text(
            spokenly,
            uiString(
                if (fastAvailable) R.string.bootstrap_fast_detail else R.string.model_spokenly_detail,
            ),
        )
        screen.text(spokenly, renderState(ModelCatalog.spokenly.path in ready))
        if (fastAvailable) {
            screen.iconRow(
                spokenly,
                R.drawable.art_chip,
                uiString(R.string.bootstrap_fast_action),
                uiString(R.string.bootstrap_fast_detail),
            ) {
                // Imports the bundled asset stream directly, with no confirmation dialog.
                work(uiString(R.string.model_importing)) { cancellation ->
                    installer.importSpokenly(
                        assets.open("bootstrap/spokenly4.gguf"),
                        cancellation,
                        ::progress,
                    )
                    ready = installer.readiness(cancellation)
                }
            }.isEnabled = !busy
        }
        screen.iconRow(
            spokenly,
            R.drawable.art_book,
            uiString(R.string.model_import),
            uiString(R.string.model_import_detail),
        ) {
            // Request code 2001 is the one that onActivityResult checks for.
            @Suppress("DEPRECATION")
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                },
                2001,
            )
        }.isEnabled = !busy
    }

    private fun renderState(ready: Boolean): String =
        uiString(if (ready) R.string.model_ready else R.string.model_missing)

    private fun confirm(title: String, action: () -> Unit) {
        ConsiergeDialogBuilder(this)
            .setTitle(title)
            .setMessage(uiString(R.string.model_confirm))
            .setNegativeButton(uiString(R.string.model_later), null)
            .setPositiveButton(uiString(R.string.model_start)) { _, _ -> action() }
            .show()
    }

    private fun scan() {
        work(uiString(R.string.model_checking)) { cancellation ->
            ready = installer.readiness(cancellation)
        }
    }

    private fun download(
        assets: List<ModelCatalog.Asset>,
        replace: Boolean = false,
    ) {
        work(uiString(R.string.model_preparing)) { cancellation ->
            installer.download(assets, cancellation, ::progress, replace)
            ready = installer.readiness(cancellation)
        }
    }

    private fun progress(name: String, copied: Long, total: Long) {
        // Throttle status updates to at most one every 300 ms.
        val now = SystemClock.elapsedRealtime()
        // Example: if the last update was shown at 1000 ms, a call at 1200 ms is dropped (200 <
        // 300), and a call at 1300 ms is shown.
        if (now - lastProgress < 300) return
        lastProgress = now
        // Uses decimal megabytes with integer division, so 2_500_000 bytes shows as 2.
        val megabyte = 1_000_000L
        // A total of zero or less means the size is unknown, so only the copied amount is shown.
        val value = if (total > 0) {
            uiString(
                R.string.model_progress_known,
                name,
                copied / megabyte,
                total / megabyte,
            )
        } else {
            uiString(R.string.model_progress_unknown, name, copied / megabyte)
        }
        runOnUiThread {
            // Skips the update after destroy or once the job has finished, so a stale progress
            // text cannot replace the final message.
            if (!destroyed && busy) status?.text = value
        }
    }

    private fun work(
        initialMessage: String,
        successMessage: String = uiString(R.string.model_done),
        action: (ModelTransfer) -> Unit,
    ) {
        // A request made while a job is running, or after destroy, is dropped without notice.
        if (busy || destroyed) return
        val cancellation = ModelTransfer()
        transfer = cancellation
        busy = true
        message = initialMessage
        // Renders before starting, so the buttons are already disabled and the Cancel button is
        // visible while the job runs.
        render()
        worker.execute {
            // The specific failure types are caught before the generic Exception. ModelSizeFailure
            // and ModelSpaceFailure are IOException subclasses and would otherwise fall into the
            // generic branch.
            val result = try {
                action(cancellation)
                successMessage
            } catch (_: ModelCancelled) {
                uiString(R.string.model_cancelled)
            } catch (_: ModelChecksumFailure) {
                uiString(R.string.model_checksum_error)
            } catch (_: ModelSpaceFailure) {
                uiString(R.string.model_space_error)
            } catch (_: ModelSizeFailure) {
                uiString(R.string.model_size_error)
            } catch (_: Exception) {
                // Any other failure counts as cancelled when the transfer was cancelled.
                try {
                    cancellation.check()
                    // Any other failure on a transfer that was not cancelled, including a stream
                    // that could not be opened, is shown as a network error.
                    uiString(R.string.model_network_error)
                } catch (_: ModelCancelled) {
                    uiString(R.string.model_cancelled)
                }
            }
            runOnUiThread {
                // After destroy, the result is thrown away and no field or view is changed.
                if (destroyed) return@runOnUiThread
                transfer = null
                busy = false
                message = result
                render()
            }
        }
    }

    @Deprecated("Native document picker callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A file picked while a job is running is ignored.
        if (requestCode == 2001 && resultCode == RESULT_OK && !busy && uri != null) {
            work(uiString(R.string.model_importing)) { cancellation ->
                val stream = contentResolver.openInputStream(uri) ?: throw IOException()
                installer.importSpokenly(stream, cancellation, ::progress)
                ready = installer.readiness(cancellation)
            }
        }
    }

    override fun onDestroy() {
        destroyed = true
        // Cancels the transfer first and then interrupts the worker. Any completion callback that
        // still runs sees destroyed and returns.
        transfer?.cancel()
        worker.shutdownNow()
        super.onDestroy()
    }
}
