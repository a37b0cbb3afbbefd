/*
 * Adds the memory screen's extra cards and runs the work behind them. For a transfer, a form
 * collects a password, keep parks it in secret and a document picker is launched. onResult matches
 * the picker's request code, takes the password back and hands it to transfer. transfer takes a
 * token from MemoryTransferOperations, runs exportTo or importFrom on the single worker, and posts
 * the result text to status. detail() writes every profile change through ChatMemoryStore.update
 * and then calls changed. The owner must pass picker results to onResult and call close at the
 * end; after close, posted results are dropped.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The memory screen's extra cards: the password-sealed transfer of memory and learned style on the
 * overview, and per profile the reply preferences, chat bindings, imported history and earlier
 * summaries. File and store work runs on one background thread; results come back on the main thread.
 */
internal class MemoryExpansionUi(
    private val activity: Activity,
    private val ui: ConsiergeScreen,
    private val changed: () -> Unit,
) {
    /**
     * A single thread, so history reads and transfers run one after another and off the main
     * thread. close interrupts it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Worker results are posted here, because status, views and toasts must be touched on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Both the main thread and the worker use it, so every access below takes its monitor.
     */
    private val operations = MemoryTransferOperations()
    /** The password entered for the pending export or import, kept only until the picker returns. */
    private var secret: CharArray? = null
    /**
     * The profile waiting for the history file picker. It is cleared when the result arrives, so a
     * second result finds null and returns.
     */
    private var historyId: String? = null
    /** Profile id and query of the last history search. */
    private var search: Pair<String, String>? = null
    /**
     * The text of the last transfer result, shown on the overview card. It is cleared when a new
     * transfer starts.
     */
    private var status = ""
    /**
     * Set by close. Posted callbacks check it, so nothing updates the screen after it has ended.
     */
    private var closed = false

    fun overview() {
        val card = ui.card(); ui.heading(card, s(R.string.exp_transfer), 18)
        ui.text(card, s(R.string.exp_transfer_detail), 14)
        // While a transfer is active, a progress bar takes the place of the last status.
        if (busy()) { ui.text(card, s(R.string.exp_working), 14); card.addView(ProgressBar(activity)) }
        else if (status.isNotEmpty()) ui.text(card, status, 14)
        ui.button(card, s(R.string.exp_export)) {
            // This check only avoids opening the form. transfer checks again, because begin
            // returns null while another transfer is active.
            if (busy()) return@button toast(s(R.string.exp_busy))
            val first = field(s(R.string.exp_password), 256, password = true)
            val again = field(s(R.string.exp_password_again), 256, password = true)
            form(s(R.string.exp_export), s(R.string.exp_password_detail), listOf(first, again), s(R.string.exp_transfer_consent), s(R.string.exp_export)) {
                val password = chars(first); val repeated = chars(again)
                // The password must be 12 to 256 characters and match its repeat. The copy is
                // wiped at once. For example, an 11-character password fails, is wiped here and
                // keeps the form open.
                val valid = password.size in 12..256 && password.contentEquals(repeated); repeated.fill('\u0000')
                if (!valid) { password.fill('\u0000'); return@form s(R.string.exp_password_invalid) }
                // From here on the password is owned by secret, until onResult or close wipes it.
                keep(password)
                activity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "consierge-memory.csgmem"), EXPORT)
                // Returning null closes the form, which clears its fields.
                null
            }
        }
        ui.button(card, s(R.string.exp_import)) {
            if (busy()) return@button toast(s(R.string.exp_busy))
            val first = field(s(R.string.exp_password), 256, password = true)
            form(s(R.string.exp_import), s(R.string.exp_password_detail), listOf(first), null, s(R.string.exp_import)) {
                val password = chars(first)
                if (password.size !in 12..256) { password.fill('\u0000'); return@form s(R.string.exp_password_invalid) }
                keep(password)
                // Any file type can be picked. read limits the size and PortableMemoryCipher.open
                // checks the content.
                activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT)
                null
            }
        }
    }

    fun detail(p: ChatMemoryProfile) {
        val responder = ui.card(); ui.heading(responder, s(R.string.exp_responder), 18)
        ui.heading(responder, s(R.string.exp_reply_preferences), 16); ui.text(responder, s(R.string.exp_profile_only), 14)
        val lengths = listOf("short", "balanced", "detailed")
        val lengthTitles = listOf(R.string.exp_short, R.string.exp_balanced, R.string.exp_detailed)
        val lengthDetails = listOf(R.string.exp_length_short_detail, R.string.exp_length_balanced_detail, R.string.exp_length_detailed_detail)
        // lengths, lengthTitles and lengthDetails are parallel lists in the same order, so one
        // index serves all three.
        val length = lengths.indexOf(p.replyLength)
        ui.iconRow(responder, R.drawable.art_chat, s(R.string.exp_length), "${s(lengthTitles[length])}: ${s(lengthDetails[length])}") {
            optionMenu(ui, s(R.string.exp_length), lengths.indices.map { MenuOption(s(lengthTitles[it]), s(lengthDetails[it]), R.drawable.art_chat) }, length) {
                prefer(p, length = lengths[it])
            }
        }
        val intensities = listOf(R.string.exp_intensity_subtle_detail, R.string.exp_intensity_neutral_detail, R.string.exp_intensity_clear_detail, R.string.exp_intensity_strong_detail)
        // The stored intensity indexes the four texts directly, matching the range 0..3 that
        // validPreferences allows.
        ui.iconRow(responder, R.drawable.art_sliders, s(R.string.exp_intensity), s(intensities[p.intensity])) {
            optionMenu(ui, s(R.string.exp_intensity), intensities.map { MenuOption(s(it), "", R.drawable.art_sliders) }, p.intensity) { prefer(p, intensity = it) }
        }
        ui.text(responder, s(R.string.exp_intensity_detail), 14)
        ui.iconRow(responder, R.drawable.art_shield, s(R.string.exp_boundaries), p.boundaries.ifBlank { s(R.string.exp_boundaries_detail) }) {
            val text = field(s(R.string.exp_boundaries), 500, multiline = true).apply { setText(p.boundaries) }
            form(s(R.string.exp_boundaries), s(R.string.exp_boundaries_detail), listOf(text), null, uiString(R.string.ui_save)) {
                // The text is trimmed before it is checked. A false result from prefer keeps the
                // form open and shows the invalid message.
                if (prefer(p, boundaries = text.text.toString().trim())) null else s(R.string.exp_invalid)
            }
        }
        val candidates = listOf(R.string.exp_candidate_single_detail, R.string.exp_candidate_two_detail, R.string.exp_candidate_three_detail)
        // Stored counts run from 1 to 3, but menu indexes run from 0 to 2. A stored 2 therefore
        // selects index 1, and picking index 2 saves 3.
        ui.iconRow(responder, R.drawable.ic_reply, s(R.string.exp_candidates), s(candidates[p.candidates - 1])) {
            optionMenu(ui, s(R.string.exp_candidates), candidates.map { MenuOption(s(it), "", R.drawable.ic_reply) }, p.candidates - 1) { prefer(p, candidates = it + 1) }
        }
        ui.text(responder, s(R.string.exp_candidates_detail), 14)

        ui.heading(responder, s(R.string.exp_bindings), 16); ui.text(responder, s(R.string.exp_bindings_detail), 14)
        p.bindings.forEach { binding ->
            val app = TargetApp.forPackage(binding.pkg)?.label ?: binding.pkg
            ui.iconRow(responder, R.drawable.ic_chat_memory, app, binding.key) {
                confirm(s(R.string.exp_remove_binding), "$app\n${binding.key}", s(R.string.exp_remove_binding)) {
                    // update hands the current stored profile to the lambda, so the binding is
                    // removed from fresh data, not from p.
                    ChatMemoryStore.update(activity, p.id) { it.copy(bindings = it.bindings - binding) }; changed()
                }
            }
        }
        // At 8 bindings, both ways of adding another are hidden.
        if (p.bindings.size < 8) {
            // The address the service last matched for this profile is the identifier of its chat.
            p.address?.let { ExplicitChatBinding(p.pkg, it) }?.takeIf { it !in p.bindings }?.let { current ->
                ui.iconRow(responder, R.drawable.ic_profile, s(R.string.exp_current_identity), s(R.string.exp_current_identity_detail)) {
                    // bind returns a reason only when it refuses, and only then is a toast shown.
                    confirm(s(R.string.exp_add_binding), s(R.string.exp_binding_confirm), s(R.string.exp_add_binding)) { bind(p, current)?.let(::toast) }
                }
            }
            ui.button(responder, s(R.string.exp_add_binding)) {
                val pkg = field(s(R.string.exp_package), 200).apply { setText(p.pkg) }
                val key = field(s(R.string.exp_identity_key), 64)
                form(s(R.string.exp_add_binding), s(R.string.exp_binding_confirm), listOf(pkg, key), null, s(R.string.exp_add_binding)) {
                    // Values are trimmed before bind checks them. A refusal is returned as the
                    // form's error, so the dialog stays open.
                    bind(p, ExplicitChatBinding(pkg.text.toString().trim(), key.text.toString().trim()))
                }
            }
        }

        val history = ui.card(); ui.heading(history, s(R.string.exp_history), 18)
        ui.text(history, s(R.string.exp_history_detail), 14)
        if (p.imported.isNotEmpty()) {
            // A stored query is reused only if it was made for this profile. Otherwise the box
            // starts empty and no matches are listed.
            val query = search?.takeIf { it.first == p.id }?.second
            val find = field(s(R.string.exp_search), 0).apply { setText(query.orEmpty()) }
            history.addView(find)
            // The query is stored and the screen is rebuilt; the list below is filled during that
            // rebuild.
            ui.button(history, s(R.string.exp_search)) { search = p.id to find.text.toString().trim(); changed() }
            // Matching is a case-insensitive substring test on source, author and text. A blank
            // search stores "", and that matches every excerpt.
            if (query != null) p.imported.filter { excerpt -> listOf(excerpt.source, excerpt.author, excerpt.text).any { it.contains(query, true) } }
                .forEach { ui.text(history, "${it.source} · ${it.author}: ${it.text}", 14) }
        }
        // Like capture, importing history needs memory to be on.
        if (p.enabled) {
            ui.button(history, s(R.string.exp_paste_history)) { history(p, s(R.string.exp_paste_history), "") }
            ui.button(history, s(R.string.exp_file_history)) {
                // Records which profile the file belongs to, because onResult only receives the
                // picker's URI.
                historyId = p.id
                activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/*"), HISTORY)
            }
        }

        if (p.summaries.isNotEmpty()) {
            val earlier = ui.card(); ui.heading(earlier, s(R.string.exp_summary_history), 18)
            // The revisions are shown from the end of the stored list backwards, each one with its
            // date and text.
            p.summaries.asReversed().forEach { revision ->
                ui.text(earlier, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(revision.at)), 14, ui.ink, true)
                ui.text(earlier, revision.text, 14)
                // update() moves the summary being replaced into the history.
                ui.button(earlier, s(R.string.exp_restore_summary)) {
                    // The original time is restored together with the text.
                    ChatMemoryStore.update(activity, p.id) { it.copy(summary = revision.text, summaryAt = revision.at) }; changed()
                }
            }
        }
    }

    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than OK counts as no file, so a cancelled picker gives null.
        val uri = data?.data.takeIf { resultCode == Activity.RESULT_OK }
        when (requestCode) {
            EXPORT, IMPORT -> {
                // secret is read and cleared in one step, so the same password is never used
                // twice. A cancelled picker only wipes it.
                val password = secret ?: return; secret = null
                if (uri == null) password.fill('\u0000')
                else if (requestCode == EXPORT) transfer(password) { token -> exportTo(uri, password, token) }
                else transfer(password) { token -> importFrom(uri, password, token) }
            }
            HISTORY -> {
                val id = historyId ?: return; historyId = null
                // historyId has already been cleared, so a cancelled picker simply ends the
                // request.
                if (uri == null) return
                worker.submit {
                    // Only the last 120 non-blank lines are kept while the file is read.
                    val lines = runCatching {
                        activity.contentResolver.openInputStream(uri)!!.bufferedReader().useLines { all ->
                            all.filter(String::isNotBlank).fold(ArrayDeque<String>()) { last, line -> last.apply { addLast(line); if (size > 120) removeFirst() } }
                        }.joinToString("\n")
                    }.getOrNull()
                    main.post {
                        if (closed) return@post
                        // The profile is loaded again by id at this point, so one removed during
                        // the read gives null.
                        val profile = ChatMemoryStore.get(activity, id)
                        if (lines == null || profile == null) toast(s(R.string.exp_file_unavailable))
                        else history(profile, s(R.string.exp_file_history), lines)
                    }
                }
            }
        }
    }

    /** Stops the transfer, ends the background thread and wipes a waiting password. */
    fun close() {
        closed = true
        // Interrupts the running task and drops any that are queued.
        worker.shutdownNow()
        synchronized(operations) { operations.cancel() }
        // A password still waiting for a picker result is wiped, because no result will use it
        // now.
        secret?.fill('\u0000'); secret = null
    }

    private fun exportTo(uri: Uri, password: CharArray, token: MemoryTransferOperations.Token): Int {
        // Both stores are combined into one JSON object, and its UTF-8 bytes are what gets sealed.
        val plain = JSONObject().put("memory", ChatMemoryStore.portableJson(activity))
            .put("style", AdaptiveStyleStore.portableJson(activity)).toString().toByteArray(Charsets.UTF_8)
        // If memory or style changed after the transfer began, nothing is written.
        if (!current(token)) return R.string.exp_changed
        // The plain bytes are wiped in finally, whether sealing succeeds or throws.
        val sealed = try { PortableMemoryCipher.seal(plain, password) } finally { plain.fill(0) }
        // The "wt" mode truncates, so a smaller export fully replaces an older file at the same
        // URI.
        activity.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(sealed) }
        return R.string.exp_saved
    }

    private fun importFrom(uri: Uri, password: CharArray, token: MemoryTransferOperations.Token): Int {
        // An unreadable file or one over the size cap, which makes read throw, is reported as
        // unavailable.
        val file = runCatching { read(uri) }.getOrNull() ?: return R.string.exp_file_unavailable
        // With learning off the style part cannot be merged (importPortable refuses), so it is only checked.
        val learning = AdaptiveStyleStore.settings(activity).days != 0
        // Decrypting, parsing and validating all happen before anything is written. Any failure
        // among them returns the invalid message with both stores untouched.
        val parts = runCatching {
            JSONObject(String(PortableMemoryCipher.open(file, password), Charsets.UTF_8)).also {
                ChatMemoryStore.validatePortable(activity, it.getString("memory"))
                if (learning) AdaptiveStyleStore.validatePortableMerge(activity, it.getString("style"))
                else AdaptiveStyleStore.validatePortable(it.getString("style"))
            }
        }.getOrNull() ?: return R.string.exp_invalid
        // The token is checked first. Memory is imported against token.memory, and style only when
        // learning is on, against token.style. Short-circuiting means a refused memory import
        // skips style, and any false result gives the changed message.
        return if (current(token) && ChatMemoryStore.importPortable(activity, parts.getString("memory"), token.memory) &&
            (!learning || AdaptiveStyleStore.importPortable(activity, parts.getString("style"), token.style))) R.string.exp_saved
        else R.string.exp_changed
    }

    /** Reads the chosen file, refusing one larger than a sealed file can be. */
    private fun read(uri: Uri): ByteArray = activity.contentResolver.openInputStream(uri)!!.use { input ->
        val out = ByteArrayOutputStream(); val buffer = ByteArray(64 * 1024)
        // Reads in 64 KiB chunks. require throws as soon as the total passes MAX_FILE_BYTES, and
        // runCatching in importFrom catches that.
        while (true) {
            val count = input.read(buffer); if (count < 0) break
            out.write(buffer, 0, count); require(out.size() <= PortableMemoryCipher.MAX_FILE_BYTES)
        }
        out.toByteArray()
    }

    /**
     * One transfer at a time, tied to the memory sequence and style revision at its start; the
     * result text is shown on the overview card.
     */
    private fun transfer(password: CharArray, work: (MemoryTransferOperations.Token) -> Int) {
        // begin records the memory sequence and style revision at the start, and returns null
        // while another transfer holds the slot.
        val token = synchronized(operations) { operations.begin(ChatMemoryStore.sequence(activity), AdaptiveStyleStore.revision(activity)) }
        // On refusal the password is wiped here, because the worker that would wipe it never runs.
        if (token == null) { password.fill('\u0000'); return toast(s(R.string.exp_busy)) }
        // status is cleared and changed() is called, so the overview shows progress while the work
        // runs.
        status = ""; changed()
        worker.submit {
            // Any exception becomes the failed message. finally wipes the password and releases
            // the token in every case, so busy() turns false again.
            val result = try { work(token) } catch (_: Exception) { R.string.exp_transfer_failed }
                finally { password.fill('\u0000'); synchronized(operations) { operations.finish(token) } }
            // The string is resolved on the main thread and skipped once the screen has been
            // closed.
            main.post { if (!closed) { status = s(result); changed() } }
        }
    }

    /**
     * Compares the token with the sequence and revision as they are now.
     */
    private fun current(token: MemoryTransferOperations.Token) = synchronized(operations) {
        operations.isCurrent(token, ChatMemoryStore.sequence(activity), AdaptiveStyleStore.revision(activity))
    }

    private fun busy() = synchronized(operations) { operations.active != null }

    /**
     * A password already waiting is wiped before it is replaced.
     */
    private fun keep(password: CharArray) { secret?.fill('\u0000'); secret = password }

    /** Saves reply preferences only when MemoryExpansion accepts them. */
    private fun prefer(p: ChatMemoryProfile, length: String = p.replyLength, intensity: Int = p.intensity, boundaries: String = p.boundaries, candidates: Int = p.candidates): Boolean {
        // Each default is the profile's current value, so a caller changing one setting passes
        // only that one.
        if (!MemoryExpansion.validPreferences(length, intensity, boundaries, candidates)) return false
        // The lambda copies all four values onto the stored profile, not onto p.
        ChatMemoryStore.update(activity, p.id) { it.copy(replyLength = length, intensity = intensity, boundaries = boundaries, candidates = candidates) }
        changed()
        return true
    }

    /** Adds a binding; returns the reason when it is refused. Another profile on the same chat makes matching ambiguous. */
    private fun bind(p: ChatMemoryProfile, binding: ExplicitChatBinding): String? {
        if (!MemoryExpansion.validBinding(binding)) return s(R.string.exp_invalid)
        // Refused when another profile already covers the chat, either through its own package and
        // address or through one of its bindings. For example, if profile B has this package and
        // B.address equals the key, binding it to A returns the ambiguous message.
        if (ChatMemoryStore.all(activity).any { it.id != p.id && ((it.pkg == binding.pkg && it.address == binding.key) || binding in it.bindings) })
            return s(R.string.exp_ambiguous)
        // A binding that is already present leaves the profile unchanged.
        ChatMemoryStore.update(activity, p.id) { if (binding in it.bindings) it else it.copy(bindings = it.bindings + binding) }
        changed()
        return null
    }

    /** Adds pasted or file lines as excerpts of one source and author, keeping the newest 120. */
    private fun history(p: ChatMemoryProfile, title: String, lines: String) {
        val source = field(s(R.string.exp_source), 80)
        val author = field(s(R.string.exp_author), 80)
        val body = field(s(R.string.exp_lines), 0, multiline = true).apply { setText(lines) }
        form(title, null, listOf(source, author, body), s(R.string.exp_import_consent), s(R.string.exp_import)) {
            val at = System.currentTimeMillis()
            // Each non-blank trimmed line becomes one excerpt, and all of them share the same
            // time, source and author.
            val excerpts = body.text.lines().map(String::trim).filter(String::isNotEmpty)
                .map { ImportedExcerpt(at, source.text.toString().trim(), author.text.toString().trim(), it) }
            // The whole batch is refused if the source or author is empty or longer than 80, or if
            // any line is longer than 800.
            if (excerpts.isEmpty() || excerpts.any { it.source.length !in 1..80 || it.author.length !in 1..80 || it.text.length > 800 })
                return@form s(R.string.exp_invalid)
            // New excerpts are appended and only the last 120 are kept. With 100 stored and 50
            // added, the oldest 30 are dropped.
            ChatMemoryStore.update(activity, p.id) { it.copy(imported = (it.imported + excerpts).takeLast(120)) }
            toast(s(R.string.exp_saved)); changed()
            null
        }
    }

    /**
     * A dialog with fields and an optional consent box. `accept` returns an error to show, or null
     * to close; an unticked consent box is named instead.
     */
    private fun form(title: String, message: String?, fields: List<EditText>, consent: String?, action: String, accept: () -> String?) {
        // The consent box exists only when consent text is given, so the isChecked test below sees
        // null and skips it.
        val agree = consent?.let { CheckBox(activity).apply { text = it } }
        val builder = ConsiergeDialogBuilder(activity).setTitle(title)
        if (message != null) builder.setMessage(message)
        val dialog = builder.setView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8))
            fields.forEach { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
            agree?.let(::addView)
        }).setNegativeButton(uiString(R.string.ui_cancel), null).setPositiveButton(action, null).create()
        // The listener is set once shown, so a refused entry keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // An unticked box shows the consent text itself as the error, and accept is not
                // called.
                val error = if (agree?.isChecked == false) consent else accept()
                // On success the fields are cleared before closing, so typed passwords are not
                // left in the views.
                if (error != null) toast(error) else { fields.forEach { it.text.clear() }; dialog.dismiss() }
            }
        }
        // A dialog has its own window, so the screen's FLAG_SECURE does not cover it.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.show()
    }

    private fun confirm(title: String, message: String, action: String, accept: () -> Unit) {
        ConsiergeDialogBuilder(activity).setTitle(title).setMessage(message)
            .setNegativeButton(uiString(R.string.ui_cancel), null).setPositiveButton(action) { _, _ -> accept() }.show()
    }

    /** A private field; a `limit` of 0 sets no length cap. */
    private fun field(hint: String, limit: Int, multiline: Boolean = false, password: Boolean = false) = EditText(activity).apply {
        this.hint = hint
        // Kept out of saved state, autofill and keyboard learning, like the notes field.
        isSaveEnabled = false; importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        // A field is a password field, a multi-line field or a single line of text, in that order
        // of precedence.
        inputType = InputType.TYPE_CLASS_TEXT or when {
            password -> InputType.TYPE_TEXT_VARIATION_PASSWORD
            multiline -> InputType.TYPE_TEXT_FLAG_MULTI_LINE
            else -> 0
        }
        if (multiline) minLines = 3
        imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        if (limit > 0) filters = arrayOf(InputFilter.LengthFilter(limit))
        ui.interactive(this, ConsiergeScreen.Control.FIELD)
    }

    /**
     * Copies the text into a new CharArray without building a String, so the caller can wipe it.
     * The field itself is cleared later by form.
     */
    private fun chars(field: EditText) = CharArray(field.length()).also { field.text.getChars(0, it.size, it, 0) }

    private fun s(id: Int) = activity.getString(id)

    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    private companion object {
        // onResult branches on these codes, and any other code matches no branch and is ignored.
        const val EXPORT = 7301
        const val IMPORT = 7302
        const val HISTORY = 7303
    }
}
