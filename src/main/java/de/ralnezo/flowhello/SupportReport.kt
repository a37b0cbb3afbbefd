/*
 * Builds a plain-text diagnostic summary and copies text to the clipboard, marked as sensitive,
 * then shows a short confirmation toast. diagnostic only formats its arguments, and copy only
 * places the given text; any caller that wants to copy a report must first build it with
 * diagnostic.
 */
package de.ralnezo.flowhello

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import android.widget.Toast

internal object SupportReport {
    /**
     * A single mutable value on the singleton, so every reader in the process sees whatever was
     * assigned last.
     */
    var last: SupportIssue? = null

    /**
     * The first line always holds the version and the API level. With localized=false, every label
     * is a fixed English fallback and does not depend on resources. For example, ("1.2", 34,
     * MODEL_MISSING, true, "CHANGED", 420) gives "Consierge 1.2 · Android API 34", then
     * "Diagnostic code: MODEL_MISSING", "Speech recognition: LiteLLM", "Editing: Suggestion
     * accepted" and "After recording: 420 ms".
     */
    fun diagnostic(
        version: String,
        api: Int,
        issue: SupportIssue?,
        server: Boolean?,
        edit: String?,
        finishMs: Long?,
        localized: Boolean = false,
    ) = buildString {
        fun label(resId: Int, fallback: String) = if (localized) uiString(resId) else fallback
        append("Consierge ").append(version).append(" · Android API ").append(api)
        if (issue != null) append(label(R.string.ui_ndiagnostic_code, "\nDiagnostic code: ")).append(issue.name)
        // The editing and timing lines appear only when server is non-null. A null server leaves
        // them out even if edit or finishMs are set.
        if (server != null) {
            append(label(R.string.ui_nspeech_recognition, "\nSpeech recognition: ")).append(
                if (server) "LiteLLM" else label(R.string.ui_local, "Local"),
            )
            // Any other edit value, including null, falls back to the "No model suggestion" label.
            val editLabel = when (edit) {
                "CHANGED" -> label(R.string.ui_suggestion_accepted, "Suggestion accepted")
                "REJECTED" -> label(R.string.ui_suggestion_discarded, "Suggestion discarded")
                "UNCHANGED" -> label(R.string.ui_result_unchanged, "Result unchanged")
                else -> label(R.string.ui_no_model_suggestion, "No model suggestion")
            }
            append(label(R.string.ui_nediting, "\nEditing: ")).append(editLabel)
            // A negative or null duration leaves out the timing line.
            if (finishMs != null && finishMs >= 0) {
                append(label(R.string.ui_nafter_recording, "\nAfter recording: ")).append(finishMs).append(" ms")
            }
        }
    }

    fun copy(context: Context, label: String, text: String) {
        val clip = ClipData.newPlainText(label, text)
        // The EXTRA_IS_SENSITIVE flag asks the system clipboard UI to hide a preview of the copied
        // content.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        Toast.makeText(context, uiString(R.string.ui_copied), Toast.LENGTH_SHORT).show()
    }
}
