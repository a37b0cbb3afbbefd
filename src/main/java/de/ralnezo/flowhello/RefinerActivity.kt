/*
 * Builds a text-lab screen in which the user types or dictates text, and shows a suggestion from a
 * local refiner. A click on the edit button trims the text, locks the controls and runs
 * TrialRefiner.refine on a single worker thread. It then posts back to the UI thread to unlock the
 * controls and show a status, the elapsed time and any changed text. Separately, the companion's
 * static preview callback is set only while the activity is resumed, so showDictation can push an
 * external refinement into the same result card.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import java.util.concurrent.Executors

class RefinerActivity : Activity() {
    /**
     * Built in onCreate, but published to the companion's preview only between onResume and
     * onPause, so showDictation does nothing while this screen is not in the foreground.
     */
    private var showPreview: ((Refinement?, Long) -> Unit)? = null
    /**
     * A single thread, so refinements run one at a time in click order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onResume() {
        super.onResume()
        preview = showPreview
        // Warms a standby refiner only when the "server" preference is false, which is also its
        // default.
        if (!getSharedPreferences("hello", MODE_PRIVATE).getBoolean("server", false))
            RefinerStandby.preload(applicationContext)
    }

    override fun onPause() {
        preview = null
        super.onPause()
    }

    /**
     * The first access normally happens on the executor thread, inside the click handler's task.
     */
    private val engine by lazy { TrialRefiner(applicationContext) }
    private fun Int.dp() = (resources.displayMetrics.density * this).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val screen = ConsiergeScreen(this)
        val root = screen.body
        val scroll = screen.scroll
        screen.brand()
        screen.illustratedHeading(
            root,
            R.drawable.art_pen,
            uiString(R.string.ui_text_lab),
            uiString(R.string.ui_dictate_or_type_text_and_compare_it_with_the_local_suggestion)
        )

        val input = screen.card()
        val heading = screen.heading(input, uiString(R.string.ui_source_text), 18)
        val editor = EditText(this).apply {
            // With isSaveEnabled off, the framework does not restore the typed text when the
            // activity is recreated.
            id = View.generateViewId(); isSaveEnabled = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // EDITOR_TAG reaches the input method through privateImeOptions; the length filter
            // below caps input at 700 characters.
            privateImeOptions = EDITOR_TAG; minLines = 2; maxLines = 6
            filters = arrayOf(InputFilter.LengthFilter(700))
            hint = uiString(R.string.ui_dictate_or_type_here)
            screen.interactive(this, ConsiergeScreen.Control.FIELD)
        }
        input.addView(editor)
        // Lets accessibility services announce the heading as the editor's label.
        heading.labelFor = editor.id
        val example = screen.button(input, uiString(R.string.ui_insert_example)) {
            editor.setText("Wir treffen uns am Dienstag, nein, am Donnerstag um zehn Uhr.")
            editor.setSelection(editor.length())
        }
        // Starts with an empty handler; the real listener is assigned further down, once the views
        // it touches exist.
        val edit = screen.button(root, uiString(R.string.ui_edit_locally), true) {}

        val result = screen.card().apply { visibility = View.GONE }
        val status = screen.text(result, "", 16, screen.ink, true).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true; visibility = View.GONE
        }
        result.addView(progress)
        val body = screen.text(result, "", 19, screen.ink).apply { setTextIsSelectable(true) }

        // The body shows text only for CHANGED, and a null refinement falls back to the
        // source-only label; for example, 1530 ms is passed to the format string as 1.53 seconds.
        showPreview = { refinement, elapsedMilliseconds ->
            result.visibility = View.VISIBLE
            val label = when (refinement?.status) {
                RefinementStatus.CHANGED -> uiString(R.string.ui_suggestion)
                RefinementStatus.UNCHANGED -> uiString(R.string.ui_no_change_suggested)
                RefinementStatus.REJECTED -> uiString(R.string.ui_suggestion_discarded_to_preserve_wording)
                null -> uiString(R.string.ui_only_source_text_available)
            }
            status.text = String.format(AppLanguage.context().resources.configuration.locales[0], uiString(R.string.ui_s_1f_seconds_after_stop), label, elapsedMilliseconds / 1e3)
            body.text = refinement?.takeIf { it.status == RefinementStatus.CHANGED }?.text.orEmpty()
        }
        edit.setOnClickListener {
            // Captured before validation, so the shown time also covers hiding the keyboard and
            // waiting in the executor queue.
            val started = SystemClock.elapsedRealtime()
            val source = editor.text.toString().trim()
            if (source.isEmpty()) {
                editor.error = uiString(R.string.ui_please_dictate_or_insert_the_example)
                return@setOnClickListener
            }
            getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(editor.windowToken, 0)
            result.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
            edit.text = uiString(R.string.ui_editing_485)
            editor.isEnabled = false
            edit.isEnabled = false
            example.isEnabled = false
            body.text = ""
            status.text = uiString(R.string.ui_editing_dictation_on_the_device)
            // Posted so the scroll runs after layout has accounted for the now-visible result
            // card.
            scroll.post { scroll.smoothScrollTo(0, root.height) }
            executor.execute {
                // runCatching catches whatever refine throws, so the UI thread below can unlock
                // the controls on success and on failure alike.
                val refined = runCatching { engine.refine(source) }
                runOnUiThread {
                    // The activity may have finished while the worker ran, so its views are left
                    // alone then.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    edit.text = uiString(R.string.ui_edit_locally)
                    progress.visibility = View.GONE
                    editor.isEnabled = true
                    edit.isEnabled = true
                    example.isEnabled = true
                    refined.getOrNull()?.let {
                        val label = when (it.status) {
                            RefinementStatus.CHANGED -> uiString(R.string.ui_suggestion)
                            RefinementStatus.UNCHANGED -> uiString(R.string.ui_checked_the_model_suggests_no_change)
                            RefinementStatus.REJECTED -> uiString(R.string.ui_checked_the_model_suggestion_was_discarded_to_preserve_wording)
                        }
                        val milliseconds = SystemClock.elapsedRealtime() - started
                        // Below 100 ms the raw value is shown, for example "85 ms"; from 100 on,
                        // it goes as seconds through the localized resource format, for example
                        // 2340 becomes 2.34.
                        val time = if (milliseconds < 100) {
                            "$milliseconds ms"
                        } else {
                            String.format(AppLanguage.context().resources.configuration.locales[0], uiString(R.string.ui_1f_seconds), milliseconds / 1e3)
                        }
                        status.text = "$label · $time"
                        body.text = it.takeIf { refinement ->
                            refinement.status == RefinementStatus.CHANGED
                        }?.text.orEmpty()
                        scroll.post { scroll.smoothScrollTo(0, root.height) }
                    }
                    // Illegal-state and illegal-argument failures show their own message, or a
                    // fallback when it is null; any other failure shows a generic text, and the
                    // body stays cleared.
                    refined.exceptionOrNull()?.let { exception ->
                        status.text = when (exception) {
                            is IllegalStateException, is IllegalArgumentException -> exception.message ?: uiString(R.string.ui_model_run_failed)
                            else -> uiString(R.string.ui_the_local_runtime_could_not_process_the_dictation)
                        }
                    }
                }
            }
        }
    }

    /**
     * shutdownNow interrupts a refinement that is still running and drops any queued ones.
     */
    override fun onDestroy() { engine.close(); executor.shutdownNow(); super.onDestroy() }

    companion object {
        const val EDITOR_TAG = "de.ralnezo.flowhello.TEXTLAB"
        /**
         * Shared by all instances; it holds whichever callback the most recently resumed activity
         * installed.
         */
        private var preview: ((Refinement?, Long) -> Unit)? = null
        internal fun showDictation(edit: Refinement?, elapsedMilliseconds: Long) {
            preview?.invoke(edit, elapsedMilliseconds)
        }
    }

}
