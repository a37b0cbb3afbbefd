/*
 * Shows conversation memory either as a list of chat profiles or as the detail of one selected
 * profile, and render rebuilds the whole body from scratch after every change. Profile data lives
 * in ChatMemoryStore, while the activity keeps only view state: the selected id, a status message,
 * the running summary job, and an unaccepted summary proposal tagged with the revision it came
 * from. summarize starts a summary, render and the periodic validity check abandon it when the
 * profile changes, and a proposal is stored only if the revision still matches. MemoryExpansionUi
 * adds its own sections and receives document-picker results.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast
import java.util.concurrent.Future

class ChatMemoryActivity : Activity() {
    private lateinit var ui: ConsiergeScreen
    private lateinit var expansion: MemoryExpansionUi
    /**
     * Id of the profile shown in detail; null means the list view, and render resets it to null
     * once that profile no longer exists.
     */
    private var selected: String? = null
    /**
     * message is a status line shown in the detail view; a non-null job is what render, the
     * validity check and the buttons treat as a summary in progress.
     */
    private var message = ""; private var job: Future<*>? = null
    /**
     * Unaccepted summary text paired with the profile revision it was computed from.
     */
    private var proposal: Pair<Long, String>? = null
    /**
     * Revision captured when the last summary started, compared against the store by
     * validityCheck.
     */
    private var summaryRevision: Long? = null
    private val main = Handler(Looper.getMainLooper())
    // Re-renders while a summary runs once the stored profile no longer matches its revision.
    private val validityCheck = object : Runnable {
        override fun run() {
            if (job != null && selected?.let {
                    summaryRevision?.let { revision -> ChatMemoryStore.isCurrent(this@ChatMemoryActivity, it, revision) }
                } != true) render()
            // Reschedules itself every 350 ms; onResume starts the loop and onPause removes it, so
            // it runs only while the screen is resumed.
            main.postDelayed(this, 350)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        selected = intent.getStringExtra("memoryId")
        ui = ConsiergeScreen(this)
        // expansion takes ui, so it is built after it; its callback lets it trigger a full
        // re-render.
        expansion = MemoryExpansionUi(this, ui) { render() }
        render()
    }
    /**
     * Re-rendering on return picks up store changes made elsewhere, for example chat scopes
     * created in AdaptiveStyleActivity.
     */
    override fun onResume() { super.onResume(); if (::ui.isInitialized) render(); main.post(validityCheck) }
    override fun onPause() { main.removeCallbacks(validityCheck); super.onPause() }
    /**
     * cancel(true) interrupts a running summary; its callback also checks isFinishing and
     * isDestroyed before rendering.
     */
    override fun onDestroy() { job?.cancel(true); if (::expansion.isInitialized) expansion.close(); super.onDestroy() }
    @Deprecated("Legacy document picker")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        expansion.onResult(requestCode, resultCode, data)
    }
    @Deprecated("Activity back")
    override fun onBackPressed() {
        // In the detail view, back returns to the list and drops the running summary and any
        // proposal; only from the list does it leave the activity.
        if (selected != null) { job?.cancel(true); job = null; proposal = null; selected = null; render() } else super.onBackPressed()
    }
    /**
     * Every confirmed action first cancels a running summary and drops the proposal, so no summary
     * of deleted data can be accepted afterwards; render follows the action.
     */
    private fun confirm(title: String, text: String, action: () -> Unit) = ConsiergeDialogBuilder(this)
        .setTitle(title).setMessage(text).setNegativeButton(uiString(R.string.ui_cancel), null)
        .setPositiveButton(uiString(R.string.ui_delete)) { _, _ -> job?.cancel(true); job = null; proposal = null; action(); render() }.show()

    private fun toggle(parent: LinearLayout, title: String, detail: String, value: Boolean, change: (Boolean) -> Unit) {
        val control = Switch(this).apply {
            minHeight = ui.dp(48); textSize = 16f; setTextColor(ui.ink); isChecked = value; SettingIndicator.label(this, title, value)
            // Persists the value through change, then rebuilds so rows that depend on it, such as
            // those shown only while memory is enabled, appear or disappear.
            setOnCheckedChangeListener { _, checked -> change(checked); render() }
        }
        parent.addView(control); ui.text(parent, detail, 14)
    }

    private fun render() {
        ui.body.removeAllViews(); ui.brand()
        val current = selected?.let { ChatMemoryStore.get(this, it) }
        // A summary in progress is abandoned as soon as its profile is deleted, disabled or moved
        // to another revision.
        if (job != null &&
            (current == null || current.revision != summaryRevision || !current.enabled)) {
            job?.cancel(true); job = null; proposal = null
            message = uiString(R.string.ui_profile_changed_in_the_meantime_please_prepare_again)
        }
        if (selected != null && current != null) { detail(current); return }
        // Reached when nothing is selected or the selected profile was deleted, so the id is
        // cleared and the list is shown.
        selected = null
        ui.illustratedHeading(ui.body, R.drawable.ic_chat_memory, uiString(R.string.ui_conversation_memory), uiString(R.string.ui_local_context_summaries_and_confirmed_core_notes_per_chat_profile))
        val overall = ui.card(); val prefs = getSharedPreferences("hello", MODE_PRIVATE)
        toggle(overall, uiString(R.string.ui_enable_responder_suggestions), uiString(R.string.ui_prepares_a_draft_for_new_incoming_messages_in_an_open_allowed_wha), prefs.getBoolean("responderEnabled", false)) {
            prefs.edit().putBoolean("responderEnabled", it).apply()
        }
        ui.text(overall, getString(R.string.exp_responder_detail), 14)
        val profiles = ChatMemoryStore.all(this)
        val chats = AdaptiveStyleStore.scopes(this).filter { it.kind == AdaptiveKind.CHAT && it.pkg != null && it.chatKey != null }
        val list = ui.card(); ui.heading(list, uiString(R.string.ui_chat_profiles), 18)
        // Ids of existing profiles, used below to skip chats that already have one.
        val existingIds = profiles.mapTo(LinkedHashSet()) { it.id }
        profiles.forEach { profile ->
            ui.iconRow(list, R.drawable.ic_chat_memory, profile.alias, uiString(R.string.ui_1_s_2_s_3_s_excerpts, TargetApp.forPackage(profile.pkg)?.label ?: "App", if (profile.enabled) uiString(R.string.ui_memory_on) else uiString(R.string.ui_memory_off), profile.recent.size)) { selected = profile.id; render() }
        }
        chats.forEach { chat ->
            val id = ChatMemoryStore.id(chat.pkg!!, chat.chatKey!!)
            if (id !in existingIds) {
                ui.iconRow(list, R.drawable.ic_chat_memory, chat.alias ?: uiString(R.string.ui_chat_profile), uiString(R.string.ui_no_conversation_memory_set_up_yet)) {
                    // Any exception from ensure is reported with the profile-limit toast; on
                    // success the new profile opens in detail.
                    runCatching { ChatMemoryStore.ensure(this, chat) }.onSuccess { selected = it.id; render() }
                        .onFailure { Toast.makeText(this, uiString(R.string.ui_a_maximum_of_32_conversation_profiles_is_supported), Toast.LENGTH_LONG).show() }
                }
            }
        }
        ui.button(list, uiString(R.string.ui_create_a_chat_profile_in_learn_style)) {
            startActivity(Intent(this, AdaptiveStyleActivity::class.java).putExtra("openLearningOverview", true))
        }
        expansion.overview()
        val danger = ui.card()
        ui.button(danger, uiString(R.string.ui_delete_all_conversation_memories)) {
            confirm(uiString(R.string.ui_delete_all_conversation_memories_212), uiString(R.string.ui_deletes_cache_summaries_core_notes_and_matches_separate_style_obs)) { ChatMemoryStore.clear(this) }
        }
    }

    private fun detail(p: ChatMemoryProfile) {
        ui.illustratedHeading(ui.body, R.drawable.ic_chat_memory, p.alias, uiString(R.string.ui_1_s_conversation_memory, TargetApp.forPackage(p.pkg)?.label ?: "App"))
        val settings = ui.card()
        // Turning memory off also turns the responder off; turning it on leaves the responder as
        // it was.
        toggle(settings, uiString(R.string.ui_remember_conversation_context), uiString(R.string.ui_stores_allowed_visible_history_encrypted_on_this_device_without_a), p.enabled) { value -> ChatMemoryStore.update(this, p.id) { it.copy(enabled = value, responder = it.responder && value) } }
        if (p.enabled) {
            ui.iconRow(settings, R.drawable.art_clock, uiString(R.string.ui_retention), uiString(R.string.ui_1_s_for_excerpts_and_summary, uiDays(p.days))) {
                val values = listOf(1, 7, 30)
                // Preselects the current retention; a days value outside 1, 7 and 30 gives index
                // -1.
                optionMenu(ui, uiString(R.string.ui_retention), values.map { MenuOption(uiDays(it), uiString(R.string.ui_older_excerpts_and_summaries_are_removed_when_accessed_confirmed), R.drawable.art_clock) }, values.indexOf(p.days)) {
                    ChatMemoryStore.update(this, p.id) { value -> value.copy(days = values[it]) }; render()
                }
            }
            ui.button(settings, uiString(R.string.ui_use_for_the_next_reply_suggestion)) {
                // The screen closes only when arming succeeds; otherwise it stays as is.
                if (ChatMemoryStore.arm(this, p.id)) {
                    Toast.makeText(this, uiString(R.string.ui_selected_for_the_next_reply_in_targetapp_forpackage_p_pkg_label_t, TargetApp.forPackage(p.pkg)?.label), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
            val prefs = getSharedPreferences("hello", MODE_PRIVATE)
            val tones = ReplyPreferences.tones(prefs, p.pkg)
            val selectedTone = tones.firstOrNull { it.name == p.preferredTone }
            ui.iconRow(settings, R.drawable.ic_tone_flirty, uiString(R.string.ui_preferred_reply_tone), selectedTone?.label ?: uiString(R.string.ui_app_default)) {
                // Index 0 is the app default, so tone i sits at index i+1: with tones [A, B] and
                // preferred B the menu opens at 2, and picking 1 stores A.
                val options = listOf(MenuOption(uiString(R.string.ui_app_default), uiString(R.string.ui_uses_the_default_tone_from_your_app_settings), R.drawable.art_sliders)) + tones.map(ReplyTone::option)
                optionMenu(ui, uiString(R.string.ui_reply_tone_for_this_profile), options, selectedTone?.let { tones.indexOf(it) + 1 } ?: 0) { index ->
                    ChatMemoryStore.update(this, p.id) {
                        it.copy(preferredTone = if (index == 0) null else tones[index - 1].name)
                    }
                    render()
                }
            }
            toggle(settings, uiString(R.string.ui_responder_for_this_profile), getString(R.string.exp_responder_detail), p.responder) { value -> ChatMemoryStore.update(this, p.id) { it.copy(responder = value) } }
            // The explanation depends on whether the profile has a fixed address or any bindings.
            ui.text(settings, getString(if (p.address != null || p.bindings.isNotEmpty()) R.string.exp_responder_match else R.string.exp_responder_session), 14)
            if (p.address != null) ui.button(settings, uiString(R.string.ui_remove_chat_match)) { ChatMemoryStore.update(this, p.id) { value -> value.copy(responder = false, address = null) }; render() }
        }
        val context = ui.card(); ui.heading(context, uiString(R.string.ui_context_and_summary), 18)
        ui.text(context, uiString(R.string.ui_1_s_recently_read_excerpts_2_s, p.recent.size, p.summary.ifEmpty { uiString(R.string.ui_no_saved_summary_yet) }), 14)
        if (message.isNotEmpty()) ui.text(context, message, 14)
        // While a summary runs, a progress bar and cancel button replace the prepare button, which
        // also needs memory enabled and at least one recent or imported excerpt.
        if (job != null) { context.addView(ProgressBar(this)); ui.button(context, uiString(R.string.ui_cancel_summary)) { job?.cancel(true); job = null; message = uiString(R.string.ui_preparation_cancelled); render() } }
        else if (p.enabled && (p.recent.isNotEmpty() || p.imported.isNotEmpty())) {
            ui.button(context, uiString(R.string.ui_prepare_summary_locally)) { summarize(p) }
        }
        // A proposal made from an older revision is stale and is dropped without being shown.
        proposal?.takeIf { it.first != p.revision }?.let { proposal = null }
        proposal?.let { (revision, text) ->
            ui.heading(context, uiString(R.string.ui_preview_please_review), 16); ui.text(context, text)
            // updateIfCurrent stores the text only if the profile is still at the proposal's
            // revision; otherwise the user is told to prepare again.
            ui.button(context, uiString(R.string.ui_accept_summary), primary = true) { val accepted = ChatMemoryStore.updateIfCurrent(this, p.id, revision) { it.copy(summary = text, summaryAt = System.currentTimeMillis()) }; proposal = null; message = if (accepted) "" else uiString(R.string.ui_profile_changed_in_the_meantime_please_prepare_again); render() }
            ui.button(context, uiString(R.string.ui_discard_summary)) { proposal = null; render() }
        }
        ui.button(context, uiString(R.string.ui_delete_cache_and_summary)) { confirm(uiString(R.string.ui_delete_short_term_context), uiString(R.string.ui_the_confirmed_core_notes_of_this_profile_are_retained)) { ChatMemoryStore.clearRecent(this, p.id); proposal = null } }
        val notes = ui.card(); ui.heading(notes, uiString(R.string.ui_confirmed_core_notes), 18)
        ui.text(notes, p.notes.ifBlank { uiString(R.string.ui_only_facts_you_explicitly_save_yourself_appear_here_other_people) }, 14)
        ui.button(notes, uiString(R.string.ui_edit_core_notes)) {
            val field = EditText(this).apply {
                setText(p.notes); minLines = 3; maxLines = 8
                // isSaveEnabled false keeps the typed notes out of the saved view state, and the
                // IME and autofill settings keep them out of keyboard learning and autofill.
                isSaveEnabled = false; inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                imeOptions = android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO
                // Notes are capped at 1200 characters.
                filters = arrayOf(android.text.InputFilter.LengthFilter(1200)); ui.interactive(this, ConsiergeScreen.Control.FIELD)
            }
            // Saving checks against the revision seen when this detail was drawn, so a change made
            // in between rejects the save; the text is trimmed.
            ConsiergeDialogBuilder(this).setTitle(uiString(R.string.ui_confirmed_core_notes))
                .setMessage(uiString(R.string.ui_save_short_verified_facts_they_remain_local_until_you_delete_them))
                .setView(LinearLayout(this).apply {
                    setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8)); addView(field, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                })
                .setNegativeButton(uiString(R.string.ui_cancel), null)
                .setPositiveButton(uiString(R.string.ui_save)) { _, _ -> if (!ChatMemoryStore.editIfRevision(this, p.id, p.revision) { it.copy(notes = field.text.toString().trim()) }) message = uiString(R.string.ui_profile_changed_in_the_meantime_please_prepare_again); render() }.show()
        }
        ui.button(notes, uiString(R.string.ui_delete_core_notes)) { confirm(uiString(R.string.ui_delete_core_notes_243), uiString(R.string.ui_removes_only_the_confirmed_core_notes_of_this_chat_profile)) { ChatMemoryStore.update(this, p.id) { it.copy(notes = "") } } }
        expansion.detail(p)
        // Clearing selected makes the render after confirm show the list.
        val danger = ui.card(); ui.button(danger, uiString(R.string.ui_delete_this_conversation_memory)) { confirm(uiString(R.string.ui_delete_conversation_memory), uiString(R.string.ui_deletes_the_saved_context_core_notes_and_responder_match_for_this)) { ChatMemoryStore.delete(this, p.id); selected = null } }
    }

    private fun summarize(p: ChatMemoryProfile) {
        // summaryRevision ties the validity check and render to the revision being summarized.
        message = uiString(R.string.ui_preparing_summary_locally); proposal = null; summaryRevision = p.revision
        // Each excerpt is labelled so its author is marked as unverified, and imported ones also
        // carry their source.
        val excerpts = p.recent.map { "Autor nicht verifiziert: ${it.text}" } +
            p.imported.map { "Quelle: ${it.source}; Autor laut Import (nicht verifiziert): ${it.author}: ${it.text}" }
        // Only the last 20 of the recent-then-imported list are sent: with 15 recent and 10
        // imported, that is the last 5 recent and all 10 imported. The lambda reports whether the
        // profile is still at this revision.
        job = ReplyWork.summary(
            this, excerpts.takeLast(20), { ChatMemoryStore.isCurrent(this, p.id, p.revision) }
        ) { result ->
            job = null
            // Nothing is rendered once the activity is going away.
            if (isFinishing || isDestroyed) return@summary
            val current = ChatMemoryStore.get(this, p.id)
            // The result counts only if the profile was not changed while summarizing; a draft
            // becomes a proposal that still needs accepting.
            if (current?.revision == p.revision) {
                when (result) {
                    is ReplyResult.Draft -> { proposal = p.revision to result.text; message = uiString(R.string.ui_not_saved_yet_review_the_summary_and_accept_it_if_needed) }
                    is ReplyResult.Failed -> message = result.issue.explanation
                }
            } else message = uiString(R.string.ui_profile_changed_in_the_meantime_please_prepare_again)
            render()
        }
        // If job is still null here, the screen reports that local computation is busy.
        if (job == null) message = uiString(R.string.ui_local_computation_is_currently_busy_please_wait_briefly)
        render()
    }
}
