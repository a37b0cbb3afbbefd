/*
 * Runs a three-step onboarding flow (access, writing style, practice) and, when launched with the
 * languagePractice extra, a shorter dictation test mode. Every change rebuilds the whole screen
 * through render(), and go() moves between steps. In onboarding mode, go() also stores the step
 * under "setupStep" so a later launch resumes there. While the activity is resumed, a polling
 * runnable compares an Access snapshot against the live permission, service and model state and
 * redraws when something changed, for example in system Settings. Draft text in the test field
 * travels between redraws and configuration changes in memory only, through sample and probe.
 */
package de.ralnezo.flowhello

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

class SetupActivity : Activity() {

    /**
     * Snapshot of everything the access and test cards depend on. Data-class equality lets
     * watchAccess detect a change in any one of the five flags with a single comparison.
     */
    private data class Access(
        val microphone: Boolean,
        val enabled: Boolean,
        val bound: Boolean,
        val active: Boolean,
        val models: Boolean
    )

    private lateinit var ui: ConsiergeScreen
    /**
     * One preference file holds the onboarding checkpoint, the microphone-asked flag, per-category
     * styles and the dictation language.
     */
    private val prefs by lazy { getSharedPreferences("hello", MODE_PRIVATE) }
    /**
     * Always 0..2 after onCreate. In onboarding mode it is access, styles, practice. In language
     * practice mode only 0 (access) and anything else (test field) are distinguished.
     */
    private var step = 0
    private var practicedHold = false
    /**
     * sample is the last captured draft. probe is the live field of the current render, or null
     * when the current step has no test field.
     */
    private var sample = ""
    private var probe: android.widget.EditText? = null
    /**
     * The Access state the current screen was drawn with; render() sets it so watchAccess compares
     * against what is visible.
     */
    private var displayedAccess: Access? = null
    private val languagePractice get() = intent.getBooleanExtra("languagePractice", false)
    /**
     * Posted in onResume and removed in onPause, so polling runs every 1200 ms only while visible.
     * Step 1 is skipped because the style cards do not show access state.
     */
    private val watchAccess = object : Runnable {
        override fun run() {
            if (step != 1 && displayedAccess != currentAccess()) {
                // Access changed outside the app; keep the typed text and redraw the step.
                sample = probe?.text?.toString() ?: sample
                render()
            }
            ui.body.postDelayed(this, 1200)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DictationLanguage.from(prefs)
        ui = ConsiergeScreen(this)
        // Priority is saved instance state, then forced step 2 for language practice, then the
        // stored checkpoint. A stored value of 5 would be clamped to 2.
        step = if (savedInstanceState != null) savedInstanceState.getInt("step")
            else if (languagePractice) 2
            else prefs.getInt("setupStep", 0)
        step = step.coerceIn(0, 2)
        // Restore whether the hold exercise was already completed.
        practicedHold = savedInstanceState?.getBoolean("practicedHold") == true
        // Reads the draft string returned by onRetainNonConfigurationInstance before a rotation; a
        // fresh launch starts empty.
        sample = lastNonConfigurationInstance as? String ?: ""
        // Separately launched language practice must never rewrite the onboarding checkpoint.
        if (!languagePractice) prefs.edit().putInt("setupStep", step).apply()
        render()
    }

    // Preserve the practice field's content across configuration changes.
    @Deprecated("Android non-configuration state")
    override fun onRetainNonConfigurationInstance(): Any = probe?.text?.toString() ?: sample

    private val hasMic get() =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * The secure setting is a colon-separated list of flattened component names, and a missing
     * setting becomes an empty string that matches nothing. Comparing unflattened ComponentNames
     * lets both the short ".Class" form and the full class form match.
     */
    private val hasAccessibility: Boolean
        get() {
            val me = ComponentName(this, HelloService::class.java)
            val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

    override fun onResume() {
        super.onResume()
        ui.body.post(watchAccess)
    }

    override fun onPause() {
        ui.body.removeCallbacks(watchAccess)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("practicedHold", practicedHold)
        outState.putInt("step", step)
        super.onSaveInstanceState(outState)
    }

    /**
     * Steps taken from language practice never overwrite the onboarding checkpoint.
     */
    private fun go(next: Int) {
        // Carry the in-memory draft across onboarding steps without writing transcript
        // content to disk.
        sample = probe?.text?.toString() ?: sample
        probe = null
        step = next
        if (!languagePractice) prefs.edit().putInt("setupStep", next).apply()
        render()
    }

    /**
     * The old test field is removed with all other views, so callers must capture probe's text
     * into sample before calling render, as go and watchAccess do, or the draft is lost.
     */
    private fun render() {
        displayedAccess = currentAccess()
        probe = null
        ui.body.removeAllViews()
        ui.brand()
        // Language practice skips the step counter, progress bar and Next/Later buttons and
        // returns early. Step 0 shows the access cards with a way back to the test at step 2.
        if (languagePractice) {
            // Language practice offers its own return actions inside the content.
            ui.illustratedHeading(ui.body, R.drawable.art_mic, uiString(
                if (step == 0) R.string.ui_permissions_for_test_dictation else R.string.ui_test_dictation
            ), DictationLanguage.from(prefs).label)
            when (step) {
                0 -> {
                    access()
                    ui.button(
                        ui.body,
                        uiString(R.string.ui_back_to_test_dictation),
                        primary = true
                    ) { go(2) }
                }
                else -> tryDictation()
            }
            ui.button(
                ui.body,
                uiString(R.string.ui_choose_language)
            ) { finish() }
            // Posted so the scroll reset runs after the rebuilt content is laid out.
            ui.scroll.post { ui.scroll.scrollTo(0, 0) }
            return
        }

        // Indexed directly by step, which the clamp in onCreate keeps within these three entries.
        val titles = listOf(
            uiString(R.string.ui_allow_access),
            uiString(R.string.ui_choose_writing_style),
            uiString(R.string.ui_practice_dictation_and_replies)
        )
        val artwork = listOf(R.drawable.art_shield, R.drawable.ic_profile, R.drawable.art_mic)
        ui.text(
            ui.body,
            uiString(R.string.ui_setup_step_step_1_of_3, step + 1),
            14,
            ui.accent,
            bold = true
        )

        // The progress bar is decorative because the sentence above already communicates the step.
        val progress = LinearLayout(this).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        ui.body.addView(progress)
        repeat(3) { index ->
            progress.addView(View(this).apply {
                // Segments up to and including the current step are filled; at step 1, the first
                // two segments are accent-coloured.
                background = ui.shape(if (index <= step) ui.accent else ui.line, radius = 3)
            }, LinearLayout.LayoutParams(0, ui.dp(3), 1f).apply {
                marginEnd = ui.dp(4); topMargin = ui.dp(3); bottomMargin = ui.dp(10)
            })
        }
        ui.illustratedHeading(ui.body, artwork[step], titles[step],
            when (step) {
                // The privacy sentence on the access step depends on whether the "server"
                // preference is set.
                0 -> if (prefs.getBoolean("server", false))
                    uiString(R.string.ui_your_dictation_uses_the_configured_server)
                else uiString(R.string.ui_speech_and_text_are_processed_on_your_phone)
                1 -> uiString(R.string.ui_choose_the_tone_for_whatsapp_telegram_signal_and_outlook)
                else -> uiString(R.string.ui_practice_the_hold_gesture_and_try_a_reply_in_the_example_chat)
            })

        when (step) {
            0 -> access()
            1 -> styles()
            else -> tryDictation()
        }

        ui.button(ui.body, if (step == 2) uiString(R.string.ui_finish_setup) else uiString(R.string.ui_next),
            primary = true) {
            // Finishing removes the checkpoint and marks setup as seen, so a later onboarding
            // launch starts again at step 0.
            if (step < 2) go(step + 1)
            else { prefs.edit().remove("setupStep").putBoolean("setupSeen", true).apply(); finish() }
        }
        val footer = LinearLayout(this).apply { gravity = Gravity.CENTER }
        ui.body.addView(footer)
        // Later marks setup as seen but keeps "setupStep", so reopening onboarding resumes at the
        // stored step.
        navigation(footer, uiString(R.string.ui_later)) { leaveSetup() }
        ui.scroll.post { ui.scroll.scrollTo(0, 0) }
    }

    private fun navigation(parent: LinearLayout, label: String, action: () -> Unit) {
        // Borderless style with a 48dp minimum height keeps the footer button a full-size touch
        // target.
        val button = Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            text = label
            setTextColor(ui.controlText(ui.accent))
            ui.interactive(this, ConsiergeScreen.Control.GHOST)
            isAllCaps = false
            minHeight = ui.dp(48)
            setOnClickListener { action() }
        }
        parent.addView(button)
    }

    private fun currentAccess(): Access = Access(hasMic, hasAccessibility, HelloService.isConnected,
        DictationService.active != null, ModelCatalog.speechPresent(filesDir))

    private fun access() {
        // Three cards: speech model, microphone permission and accessibility service. Each row
        // opens the screen that changes that state, and watchAccess redraws when the user returns.
        val models = ui.card()
        ui.iconRow(models, R.drawable.art_chip, uiString(R.string.model_setup_title),
            uiString(if (ModelCatalog.speechPresent(filesDir)) R.string.model_ready else R.string.model_speech_detail)) {
            startActivity(Intent(this, ModelSetupActivity::class.java))
        }
        val microphone = ui.card()
        ui.heading(microphone, uiString(R.string.ui_microphone), 18)
        ui.text(microphone, if (hasMic) uiString(R.string.ui_allowed_recording_starts_when_you_dictate) else
            uiString(R.string.ui_consierge_needs_access_when_you_use_the_dictation_button),
            15, if (hasMic) 0xFF13643E.toInt() else 0xFFA32932.toInt())
        if (!hasMic) ui.iconRow(microphone, R.drawable.art_mic, uiString(R.string.ui_allow_microphone)) {
            // On the very first request shouldShowRequestPermissionRationale is also false, so the
            // stored flag tells a first ask apart from a permanent denial. Only after a permanent
            // denial does the row open the app's system settings page instead of the dialog, which
            // would no longer appear.
            val prompted = prefs.getBoolean("setupMicAsked", false)
            if (prompted && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            } else {
                prefs.edit().putBoolean("setupMicAsked", true).apply()
                // Request code 27 is the one onRequestPermissionsResult reacts to.
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 27)
            }
        }

        val service = ui.card()
        ui.heading(service, uiString(R.string.ui_accessibility), 18)
        ui.text(service, serviceSummary(), 15,
            if (hasAccessibility && HelloService.isConnected) 0xFF13643E.toInt() else 0xFFA32932.toInt())
        ui.iconRow(service, R.drawable.art_sliders,
            uiString(R.string.ui_open_accessibility),
            uiString(R.string.ui_settings_accessibility_installed_apps_consierge_text_field_button)) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
    }

    /**
     * Three states, checked in order: enabled and connected, enabled but not connected, not
     * enabled.
     */
    private fun serviceSummary(): String = when {
        hasAccessibility && HelloService.isConnected -> uiString(R.string.ui_connected_consierge_can_insert_text_at_the_cursor)
        hasAccessibility -> uiString(R.string.ui_enabled_in_android_currently_disconnected_turn_the_service_off_an)
        else -> uiString(R.string.ui_enable_the_text_field_button_in_android_to_dictate_in_other_apps)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Redraws so the microphone card reflects the grant or denial immediately.
        if (requestCode == 27) render()
    }

    /**
     * One row per category shows the current style. The picker previews every WritingStyle as the
     * option description, pairing MenuOptions.styles with WritingStyle.entries by index. The
     * chosen index is stored as the style name under the category key, then render() refreshes the
     * labels and the example.
     */
    private fun styles() {
        val card = ui.card()
        ui.heading(card, uiString(R.string.ui_categories), 18)
        for (category in StyleCategory.entries) {
            val current = Personalization.categoryStyle(prefs, category)
            ui.iconRow(card, R.drawable.ic_profile, category.label, current.label) {
                ui.optionMenu(uiString(R.string.ui_style_for_category_label, category.label),
                    MenuOptions.styles.mapIndexed { index, item ->
                        item.copy(description = StyleExample.preview(prefs, WritingStyle.entries[index]))
                    }, current.ordinal) {
                    prefs.edit().putString(category.key, WritingStyle.entries[it].name).apply(); render()
                }
            }
        }
        val example = ui.card()
        ui.heading(example, uiString(R.string.ui_example_for_whatsapp), 18)
        // The example always previews the style stored under "style_chat".
        ui.text(example, StyleExample.preview(prefs, Personalization.style(prefs, "style_chat")), 16)
    }

    /**
     * A gesture exercise built on the real press handler that never records. Its completion is
     * kept in practicedHold, which survives configuration changes through the saved instance
     * state.
     */
    private fun practiceHold() {
        val card = ui.card()
        ui.heading(card, uiString(R.string.ui_hold_and_release), 19)
        ui.text(card, uiString(R.string.ui_hold_the_practice_microphone_this_exercise_does_not_record_audio), 15)
        val bubble = SpeechButton(this).apply {
            contentDescription = uiString(R.string.ui_hold_the_practice_microphone)
            isClickable = true; isFocusable = true
        }
        card.addView(bubble, LinearLayout.LayoutParams(ui.dp(208), ui.dp(52)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        val doneMessage = uiString(R.string.ui_done_when_dictating_releasing_stops_the_recording)
        val status = ui.text(card, if (practicedHold) doneMessage else uiString(R.string.ui_ready_to_practice),
            15, ui.ink).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }

        // Shared by the release path and the long-click path, so both end in the same idle button
        // and done message.
        fun finishGesture() {
            bubble.setHeld(false); bubble.setMode("●")
            practicedHold = true
            status.text = doneMessage
        }

        // Reuse the floating button's press gesture, but keep this exercise non-recording.
        val gesture = BubbleGesture(
            bubble,
            { card },
            { bubble.mode },
            { true },
            { bubble.setHeld(true); bubble.setMode("■"); status.text = uiString(R.string.ui_held_down_release_now); true },
            ::finishGesture,
            { bubble.setHeld(false); bubble.setMode("●")
                status.text = uiString(R.string.ui_cancelled_hold_the_button_again) },
            { },
            { _, _ -> },
            { _ -> }
        )
        bubble.setOnTouchListener(gesture)
        // Accessibility clicks reach the same non-recording target.
        bubble.setOnClickListener { status.text = uiString(R.string.ui_hold_the_practice_microphone_a_little_longer_then_release) }
        bubble.setOnLongClickListener {
            finishGesture(); true
        }
        // render() removes all views, which detaches the bubble; cancelling there keeps a hold in
        // progress from outliving the view.
        bubble.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) { gesture.cancel() }
        })
    }

    private fun practiceReply() {
        val card = ui.card()
        ui.heading(card, uiString(R.string.ui_practice_replies), 19)
        ui.text(card, uiString(R.string.ui_open_the_example_chat_and_tap_the_reply_field_use_the_reply_arrow), 15)
        // The setup row appears only when reply suggestions were explicitly switched off. A
        // missing key shows no row.
        if (prefs.contains("replyEnabled") && !prefs.getBoolean("replyEnabled", false)) {
            ui.iconRow(card, R.drawable.art_sliders, uiString(R.string.ui_set_up_reply_suggestions)) {
                startActivity(Intent(this, PreferencesActivity::class.java)
                    .putExtra("section", "replies"))
            }
        }
        ui.iconRow(card, R.drawable.art_chat, uiString(R.string.ui_open_example_chat),
            uiString(R.string.ui_invented_messages_draft_only)) {
            startActivity(Intent(this, ReplyDemoActivity::class.java))
        }
    }

    private fun tryDictation() {
        // Language practice shows only the test field.
        if (!languagePractice) {
            practiceHold()
            practiceReply()
        }
        // The test field needs the live accessibility connection, not only the enabled setting.
        val isConnected = hasAccessibility && HelloService.isConnected
        val isSpeechAvailable = ModelCatalog.speechPresent(filesDir)
        // Dictating needs the microphone, a live service connection and a speech model. A running
        // DictationService is checked separately, because the card offers to start it.
        val canDictate = hasMic && isConnected && isSpeechAvailable
        val isEnabled = DictationService.active != null
        val card = ui.card()
        val test = ui.heading(card, uiString(R.string.ui_test_field), 19)
        if (languagePractice) {
            // Show an example sentence in the selected dictation language.
            val sentence = when (DictationLanguage.from(prefs)) {
                DictationLanguage.DE -> "Bitte schick die blaue Mappe ins Büro."
                DictationLanguage.EN -> "Please send the blue folder to the office."
                DictationLanguage.AUTO -> "Wir treffen uns morgen. Please bring the blue folder."
            }
            ui.text(card, uiString(R.string.ui_test_dictation_example, sentence), 15, ui.ink)
        }
        // The "hold" preference defaults to true. The illustration also needs at least 550dp of
        // screen height.
        if (canDictate && prefs.getBoolean("hold", true) && resources.configuration.screenHeightDp >= 550) {
            // Illustrate the hold gesture only on screens tall enough for it.
            val illustration = ImageView(this).apply {
                setControlArt(R.drawable.art_press)
                scaleType = ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            card.addView(illustration, LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(89)))
        }
        // The first failing check decides the message. With no model and no microphone, the model
        // message is shown.
        ui.text(card, when {
            !isSpeechAvailable -> uiString(R.string.model_speech_detail)
            !hasMic -> uiString(R.string.ui_first_allow_the_microphone_for_the_test)
            !isConnected -> serviceSummary()
            !isEnabled -> uiString(R.string.ui_enable_dictation_to_use_the_button_in_the_test_field)
            prefs.getBoolean("hold", true) -> uiString(R.string.ui_tap_the_field_hold_the_button_while_speaking_and_release_to_inser)
            else -> uiString(R.string.ui_tap_the_field_tap_the_button_to_record_and_tap_again_to_insert)
        }, 15)
        // Action precedence follows the same order: a missing model opens model setup, other
        // missing prerequisites return to step 0, and a stopped service can be started. Once
        // everything is ready, no row is shown.
        when {
            !isSpeechAvailable -> ui.iconRow(card, R.drawable.art_chip, uiString(R.string.model_setup_title),
                uiString(R.string.model_setup_intro)) {
                startActivity(Intent(this, ModelSetupActivity::class.java))
            }
            // In language practice, step 0 is the access view with its own button back to the
            // test.
            !canDictate -> ui.iconRow(card, R.drawable.art_shield, uiString(R.string.ui_check_permissions)) { go(0) }
            !isEnabled -> ui.iconRow(card, R.drawable.art_mic, uiString(R.string.ui_enable_dictation)) {
                startForegroundService(Intent(this, DictationService::class.java))
                // The foreground service starts asynchronously; refresh the test step shortly after.
                ui.body.postDelayed({
                    // The callback may run after Setup has left the screen.
                    if (!isFinishing && !isDestroyed && step == 2) {
                        sample = probe?.text?.toString() ?: ""
                        render()
                    }
                }, 500)
            }
        }
        val field = EditText(this).apply {
            id = View.generateViewId()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // The text comes from sample, not from restored view state.
            setSaveEnabled(false)
            minLines = 3; gravity = Gravity.TOP or Gravity.START
            ui.interactive(this, ConsiergeScreen.Control.FIELD)
            hint = uiString(R.string.ui_type_and_dictate_here); setText(sample)
        }
        card.addView(field, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(8) })
        // From here on go(), watchAccess and onRetainNonConfigurationInstance read the draft from
        // this field.
        probe = field
        // Links the heading to the field so accessibility services announce it as the field's
        // label.
        test.labelFor = field.id
        if (!languagePractice) ui.text(card, uiString(R.string.ui_for_example_say_we_need_three_no_thirteen_licenses), 14)
    }

    /**
     * Marks onboarding as seen without clearing the checkpoint.
     */
    private fun leaveSetup() {
        prefs.edit().putBoolean("setupSeen", true).apply()
        finish()
    }

    /**
     * Back steps one page backwards in onboarding and leaves setup from the first page, marking it
     * as seen.
     */
    @Deprecated("Android navigation")
    override fun onBackPressed() {
        // Language practice returns straight to its caller.
        if (languagePractice) finish()
        else if (step > 0) go(step - 1)
        else leaveSetup()
    }
}
