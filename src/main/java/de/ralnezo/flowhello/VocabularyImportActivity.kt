/*
 * Lets the user paste or load a word or snippet list, parses it, shows a preview of what would be
 * added and saves only after confirmation. The editor and the preview are both drawn into the same
 * screen body, and `previewing` and `editor` record which one is shown. `draft` carries the text
 * between the two screens and, through the retained `Draft`, across configuration changes. On
 * Apply the plan is rebuilt from freshly read preferences and compared with the previewed plan.
 * File reads run on a background executor and reach the UI only if the same editor is still shown.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException

// Importiert eine Liste, zeigt eine vollständige Vorschau und speichert erst nach Bestätigung.
class VocabularyImportActivity : Activity() {
    private lateinit var screen: ConsiergeScreen
    private var editor: EditText? = null
    private var previewing = false
    private val prefs by lazy { getSharedPreferences("hello", MODE_PRIVATE) }
    /**
     * A single worker thread handles file reads one after another, and `onDestroy` interrupts it
     * with `shutdownNow`.
     */
    private val io = Executors.newSingleThreadExecutor()
    private var draft = ""
    /**
     * Any other extra value, including a missing one, selects "words".
     */
    private val kind get() = if (intent.getStringExtra("kind") == "snippets") "snippets" else "words"
    private val snippets get() = kind == "snippets"

    /**
     * Holds the editor text and whether the preview was open, so `onCreate` can restore the same
     * screen after a configuration change.
     */
    private data class Draft(val text: String, val preview: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        screen = ConsiergeScreen(this)
        /**
         * On a fresh start there is no retained instance, so the draft is empty and only the
         * editor is shown.
         */
        val retained = lastNonConfigurationInstance as? Draft
        this.draft = retained?.text.orEmpty()
        showEditor()
        /**
         * The editor is built first so that a failing parse still has a field to show its error
         * on.
         */
        if (retained?.preview == true) showPreview()
    }

    /**
     * During the preview `editor` is null, so the text `showPreview` stored in `draft` is kept
     * instead.
     */
    override fun onRetainNonConfigurationInstance(): Any = Draft(editor?.text?.toString() ?: draft, previewing)
    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }
    /**
     * Clearing the body first means every screen switch rebuilds the views from scratch.
     */
    private fun header(title: String) { screen.body.removeAllViews(); screen.brand(); screen.illustratedHeading(screen.body, if (snippets) R.drawable.art_chat else R.drawable.art_book, title); screen.scroll.scrollTo(0, 0) }

    private fun showEditor() {
        previewing = false
        header(if (snippets) uiString(R.string.ui_import_text_snippets) else uiString(R.string.ui_import_words))
        val card = screen.card()
        screen.text(card, if (snippets) uiString(R.string.ui_shortcut_and_target_text_as_two_csv_columns_or_a_json_list_with_n) else uiString(R.string.ui_one_term_per_line_or_two_csv_columns_for_recognized_variant_and_d))
        screen.button(card, uiString(R.string.ui_open_file)) { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"; putExtra(Intent.EXTRA_LOCAL_ONLY, true) }, 1) }
        val entries = screen.heading(card, uiString(R.string.ui_entries), 18)
        val input = EditText(this).apply {
            // View state saving is off because the text is restored through `Draft` instead.
            id = View.generateViewId(); isSaveEnabled = false; importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // The filter allows one character more than `maxInput`, so an over-long paste reaches
            // `parse` and shows the too-long error instead of being silently cut.
            minLines = 3; maxLines = 8; filters = arrayOf(InputFilter.LengthFilter(VocabularyTransfer.maxInput + 1))
            hint = if (snippets) "mein Gruß,Mit freundlichen Grüßen" else "Karvento,Carvento"; setText(draft)
            screen.interactive(this, ConsiergeScreen.Control.FIELD)
        }
        card.addView(input); editor = input; entries.labelFor = input.id
        screen.button(screen.body, uiString(R.string.ui_show_preview), true) {
            getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(input.windowToken, 0)
            showPreview()
        }
    }

    /**
     * The length check runs on the raw text, before trimming.
     */
    private fun parse(text: String): List<WordRule> {
        require(text.length <= VocabularyTransfer.maxInput) { uiString(R.string.ui_the_list_is_too_long) }
        // Surrounding whitespace and a leading byte order mark are removed
        // before the format is chosen; values inside the list stay unchanged.
        val normalized = text.trim().removePrefix("\uFEFF").trimStart()
        return if (snippets && normalized.startsWith("[")) {
            // Each item must be an object whose `name` and `text` are strings; a number or a
            // missing field fails the cast, e.g. a bad third item reports the index 2 + 1 = 3.
            val array = JSONArray(normalized); List(array.length()) { index -> val item = array.optJSONObject(index); val name = item?.opt("name") as? String; val body = item?.opt("text") as? String
                require(name != null && body != null) { "${uiString(R.string.ui_entry)}${index + 1}${uiString(R.string.ui_requires_the_text_fields_name_and_text)}" }
                WordRule(name.trim(), body.trim()) }
        } else VocabularyTransfer.csv(normalized, snippets)
    }

    /**
     * Also reads the stored list of the other kind: "snippets" when importing words, and the
     * reverse.
     */
    private fun plan(existing: List<WordRule>, rows: List<WordRule>) = VocabularyTransfer.plan(existing, Personalization.read(prefs, if (snippets) "words" else "snippets"), rows, snippets)

    private fun showPreview() {
        editor?.let { draft = it.text.toString() }
        val rows: List<WordRule>
        val result: ImportPlan
        // A parse or plan error puts its message on the editor and returns, so the editor stays on
        // screen; JSON errors get a fixed message.
        try {
            rows = parse(draft)
            result = plan(Personalization.read(prefs, kind), rows)
        } catch (e: IllegalArgumentException) { editor?.error = e.message; return } catch (e: JSONException) { editor?.error = uiString(R.string.ui_the_json_list_is_incomplete_or_invalid); return }
        // Clearing `editor` also makes any pending file read discard its result, because of the
        // `editor === target` check.
        editor = null; previewing = true; header(uiString(R.string.ui_import_preview))
        val card = screen.card(screen.light)
        screen.heading(card, if (snippets) uiString(R.string.ui_text_snippets) else uiString(R.string.ui_dictionary), 18)
        screen.text(card, uiString(R.string.ui_preview_additions_size_new_preview_duplicates_duplicates_preview, result.additions.size, result.duplicates, result.conflicts.size))
        if (result.conflicts.isNotEmpty()) screen.text(card, uiString(R.string.ui_skipped_shortcuts) + result.conflicts.joinToString(", "))
        if (result.additions.isNotEmpty()) screen.button(screen.body, uiString(R.string.ui_apply), true) {
            val current = Personalization.read(prefs, kind)
            // A re-plan that throws gives null, which also differs from `result` and sends the
            // user back to the editor.
            if (runCatching { plan(current, rows) }.getOrNull() != result) { Toast.makeText(this, uiString(R.string.ui_the_list_has_changed_please_check_the_preview_again), Toast.LENGTH_LONG).show(); showEditor(); return@button }
            // New entries are appended after the current list, then the caller gets `RESULT_OK`.
            Personalization.save(prefs, kind, current + result.additions); setResult(Activity.RESULT_OK); finish()
        }
        screen.button(screen.body, uiString(R.string.ui_edit_list)) { showEditor() }
        if (result.additions.isNotEmpty()) {
            // Every addition is listed, so the preview shows exactly what will be saved.
            val additionsCard = screen.card(); result.additions.forEach { rule ->
                screen.text(additionsCard, if (rule.heard == rule.written) rule.written else "${rule.heard} → ${rule.written}")
            }
        }
    }

    @Deprecated("Android activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data); val uri = data?.data ?: return
        // Results are ignored unless they come from request 1, the open-file button, or while the
        // preview is shown; the field is disabled until the read finishes.
        if (requestCode != 1 || resultCode != RESULT_OK) return; val target = editor ?: return; target.isEnabled = false
        io.execute {
            val result = runCatching { contentResolver.openInputStream(uri)?.use { input -> val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                // Checked before each write, so a file of exactly 262144 bytes passes and one byte
                // more fails.
                while (true) { val count = input.read(buffer); if (count < 0) break; require(output.size() + count <= 262144) { uiString(R.string.ui_the_file_is_larger_than_256_kib) }; output.write(buffer, 0, count) }
                // UTF-8 is fail-closed; invalid byte sequences must not be replaced
                // with U+FFFD and then import as if they were user content.
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(output.toByteArray())).toString() } ?: throw IllegalArgumentException(uiString(R.string.ui_could_not_open_the_file)) }
            // On success the new text is loaded and `showPreview` copies it into `draft`. Size and
            // open errors show their own message, and decoding errors show the UTF-8 message.
            runOnUiThread { if (!isDestroyed && !isFinishing && editor === target) { target.isEnabled = true; result.onSuccess { target.setText(it); showPreview() }; result.exceptionOrNull()?.let { target.error = if (it is IllegalArgumentException) it.message else uiString(R.string.ui_the_file_must_be_readable_utf_8_text) } } }
        }
    }

    /**
     * In the preview, Back returns to the editor instead of closing the activity.
     */
    @Deprecated("Android back navigation")
    override fun onBackPressed() { if (previewing) showEditor() else super.onBackPressed() }
}
