/*
 * Takes text shared with ACTION_SEND or selected with ACTION_PROCESS_TEXT, holds it in a
 * SharedDraft, and rebuilds the whole screen from that draft. onCreate either builds a new draft
 * from the Intent or reuses the one retained across a configuration change. onStart makes render
 * the draft's change listener, and onStop removes it. Unless the configuration is changing, onStop
 * also discards the draft and finishes. render shows one of four states: a too-long notice, the
 * goal, tone and style controls with a progress view while a job runs, an issue card with a
 * generate button, or the suggestion with copy and replace actions.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast

class SharedReplyActivity : Activity(), AppUpdateWorkOwner {
    private lateinit var ui: ConsiergeScreen
    private lateinit var draft: SharedDraft

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Canceled is the default, so every exit except the replace button reports no change to
        // the calling app.
        setResult(RESULT_CANCELED)
        val retained = lastNonConfigurationInstance as? SharedDraft
        if (retained == null) {
            // If there is saved state but no retained draft, the activity finishes instead of
            // reading the Intent again.
            if (savedInstanceState != null) return finish()
            val action = intent.action ?: return finish()
            // Each supported action maps to its own text extra, and any other action ends the
            // activity.
            val extra = when (action) {
                Intent.ACTION_SEND -> Intent.EXTRA_TEXT
                Intent.ACTION_PROCESS_TEXT -> Intent.EXTRA_PROCESS_TEXT
                else -> return finish()
            }
            // A RuntimeException from read and a null result both end the activity.
            val source = try {
                SharedReplySource.read(intent.getCharSequenceExtra(extra))
            } catch (e: RuntimeException) {
                null
            } ?: return finish()
            // A missing read-only extra defaults to true, so only a caller that explicitly sends
            // false marks the text as editable.
            val editable = action == Intent.ACTION_PROCESS_TEXT &&
                !intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
            draft = SharedDraft(source, editable).apply {
                tone = ReplyPreferences.defaultTone(
                    getSharedPreferences("hello", Context.MODE_PRIVATE),
                    null,
                )
            }
        } else draft = retained
        // The source now lives in the draft; drop the shared text from the activity Intent.
        setIntent(Intent())
        ui = ConsiergeScreen(this)
        ui.scroll.isSaveFromParentEnabled = false
    }

    override fun onStart() {
        super.onStart()
        // The draft stays uninitialized when onCreate finished early, so this check keeps onStart
        // and onStop from touching it.
        if (::draft.isInitialized) {
            // While the activity is started, every draft change redraws the screen.
            draft.onChanged = ::render
            render()
        }
    }

    /**
     * The next onCreate reads this back through lastNonConfigurationInstance.
     */
    override fun onRetainNonConfigurationInstance(): Any? = if (::draft.isInitialized) draft else null

    /**
     * Reports true whenever a draft exists, including while it is only waiting on screen.
     */
    override fun blocksAppUpdate(): Boolean = ::draft.isInitialized

    /**
     * Clears the body and rebuilds every view from the draft's state, so handlers only change the
     * draft and then call render.
     */
    private fun render() {
        ui.body.removeAllViews()
        ui.brand()
        ui.illustratedHeading(
            ui.body, R.drawable.opt_casual, uiString(R.string.ui_compose_reply), uiString(R.string.lan_shared_intro),
        )
        if (draft.source.tooLong) {
            val card = ui.card()
            ui.heading(card, uiString(R.string.ui_text_too_long), 18)
            ui.text(card, uiString(R.string.ui_select_a_shorter_excerpt_of_up_to_1_200_characters_and_share_it_a))
            ui.button(ui.body, uiString(R.string.ui_close), primary = true) { finish() }
            return
        }
        val card = ui.card()
        ui.heading(card, uiString(R.string.ui_shared_text), 18)
        ui.text(card, draft.source.text, 16)
        // The controls appear only while no job is running and no suggestion is shown.
        if (draft.job == null && draft.suggestion.isEmpty()) {
            val controls = ui.card()
            // The goal's position in ReplyChoices.values picks its entry in ReplyChoices.options,
            // so the two lists are indexed in parallel.
            val goalIndex = ReplyChoices.values.indexOf(draft.goal)
            val goal = ReplyChoices.options[goalIndex]
            ui.iconRow(controls, goal.icon, uiString(R.string.ui_reply_goal), goal.title) { chooseGoal() }
            ui.iconRow(
                controls, draft.tone.icon, uiString(R.string.ui_reply_tone), draft.tone.label,
            ) {
                val tones = ReplyPreferences.tones(
                    getSharedPreferences("hello", Context.MODE_PRIVATE),
                    null,
                )
                optionMenu(
                    ui, uiString(R.string.ui_reply_tone), tones.map { it.option },
                    tones.indexOf(draft.tone).coerceAtLeast(0),
                ) {
                    draft.tone = tones[it]
                    draft.suggestion = ""
                    render()
                }
            }
            val styles = ReplyChoices.styles
            ui.iconRow(
                controls, styles[draft.style.ordinal].icon,
                uiString(R.string.ui_writing_style), draft.style.label,
            ) {
                optionMenu(ui, uiString(R.string.ui_writing_style), styles, draft.style.ordinal) {
                    // The selected index serves as the ordinal, so styles must follow the order of
                    // WritingStyle.entries.
                    draft.style = WritingStyle.entries[it]
                    render()
                }
            }
        }
        // A suggestion takes precedence over a running job; with neither, the issue card and the
        // generate button are shown.
        if (draft.suggestion.isNotEmpty()) showSuggestion()
        else if (draft.job != null) {
            ui.text(ui.body, uiString(R.string.lan_reply_preparing)).accessibilityLiveRegion =
                View.ACCESSIBILITY_LIVE_REGION_POLITE
            ui.body.addView(ProgressBar(this))
            ui.button(ui.body, uiString(R.string.ui_cancel_preparation)) {
                // cancel(true) may interrupt the job. Clearing the job and the suggestion makes
                // the next render show the controls again.
                draft.job?.cancel(true)
                draft.job = null
                draft.suggestion = ""
                render()
            }
        } else {
            draft.issue?.let { issue ->
                val diagnostics = ui.card()
                ui.heading(diagnostics, issue.heading, 18).accessibilityLiveRegion =
                    View.ACCESSIBILITY_LIVE_REGION_POLITE
                ui.text(diagnostics, issue.explanation)
                ui.text(diagnostics, issue.nextStep)
                // A null versionName falls back to the literal text, which then goes into the
                // diagnostic report.
                val version = packageManager.getPackageInfo(packageName, 0).versionName ?: "unbekannt"
                val diagnostic = SupportReport.diagnostic(version, Build.VERSION.SDK_INT, issue, null, null, null)
                ui.text(diagnostics, diagnostic, 14)
                ui.button(diagnostics, uiString(R.string.ui_copy_support_report)) {
                    SupportReport.copy(
                        this, uiString(R.string.ui_consierge_diagnostics), diagnostic,
                    )
                }
            }
            ui.button(ui.body, uiString(R.string.ui_suggest_a_reply), primary = true) {
                // The application context is passed to generate rather than the activity itself.
                draft.generate(applicationContext)
            }
        }
        ui.button(ui.body, uiString(R.string.ui_close)) { finish() }
    }

    private fun showSuggestion() {
        val output = ui.card()
        ui.heading(
            output,
            draft.sourceName?.let { uiString(R.string.lan_reply_source, it) }
                ?: uiString(R.string.ui_reply_suggestion_local),
            18,
        )
        ui.text(output, draft.suggestion, 17, ui.ink)
        // The copied draft is marked sensitive for the clipboard.
        ui.button(output, uiString(R.string.ui_copy_draft), primary = true) {
            val clip = ClipData.newPlainText(uiString(R.string.ui_consierge_reply), draft.suggestion)
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
            getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
            Toast.makeText(this, uiString(R.string.ui_draft_copied), Toast.LENGTH_SHORT).show()
            // Finishing leads to onStop, which discards the draft because no configuration change
            // is underway.
            finish()
        }
        if (draft.replaceable) {
            ui.button(output, uiString(R.string.ui_replace_selection_with_draft)) {
                // Editable result extras mutate the selected text in the source application.
                setResult(
                    RESULT_OK,
                    Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, draft.suggestion),
                )
                finish()
            }
        }
        ui.button(output, uiString(R.string.ui_change_reply_goal)) { chooseGoal() }
    }

    private fun chooseGoal() {
        val goals = ReplyPreferences.goals(
            getSharedPreferences("hello", Context.MODE_PRIVATE),
            null,
        )
        optionMenu(
            ui, uiString(R.string.ui_reply_goal),
            goals.map { it.second },
            goals.indexOfFirst { it.first === draft.goal }.coerceAtLeast(0),
        ) {
            draft.goal = goals[it].first
            // Clearing the suggestion brings back the controls, where a new suggestion can be
            // requested for the chosen goal.
            draft.suggestion = ""
            render()
        }
    }

    override fun onStop() {
        super.onStop()
        if (::draft.isInitialized) {
            draft.onChanged = null
            // A configuration change keeps the retained draft; any other stop discards it.
            if (!isChangingConfigurations) {
                draft.discard()
                ui.body.removeAllViews()
                // Any stop that is not a configuration change ends the activity, so it never comes
                // back showing a discarded draft.
                if (!isFinishing) finish()
            }
        }
    }
}
