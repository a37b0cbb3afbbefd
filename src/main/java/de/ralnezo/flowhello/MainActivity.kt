/*
 * Builds the home screen again from nothing on every resume: an optional update-recovery banner, a
 * dictation card whose rows depend on whether DictationService is running, paused or absent and on
 * the accessibility connection, and then fixed rows that open the other screens. Rows that change
 * state write preferences or send a service intent, then call render again. Navigation goes
 * through open, which adds a "section" extra only when one is given. The microphone permission is
 * requested with code 11, and a grant calls arm again to start the service.
 */
package de.ralnezo.flowhello

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.Toast

/** The launcher's home screen: dictation status, access, and a row for each screen of the app. */
class MainActivity : Activity() {
    /**
     * Assigned in onCreate. render runs first from onResume, which always follows onCreate, so it
     * never reads this before it is set.
     */
    private lateinit var ui: ConsiergeScreen
    /**
     * Holds setupSeen, the processing flags liveEditing and fastMode, the server flag, and
     * whatever BubblePause.active reads.
     */
    private val prefs by lazy { getSharedPreferences("hello", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ConsiergeScreen(this)
        // The first start walks through setup once.
        if (savedInstanceState == null && !prefs.getBoolean("setupSeen", false)) open(SetupActivity::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, before the screen is drawn.
        AppUpdates.client.maybeCheck()
        render()
    }

    private fun render() {
        // render is called after each toggle and on each resume, so the old views are removed
        // first; otherwise the cards would stack up.
        ui.body.removeAllViews()
        ui.brand()
        // The banner appears only while the update client's readinessPending flag is true. Tapping
        // it opens the updates screen.
        if (AppUpdates.client.prefs.getBoolean("readinessPending", false)) {
            ui.iconRow(ui.card(ui.light), R.drawable.art_shield, uiString(R.string.update_recovery_banner)) {
                open(UpdatesActivity::class.java)
            }
        }

        val dictation = ui.card()
        ui.heading(dictation, uiString(R.string.ui_dictation_ready), 18)
        val service = DictationService.active
        // A null active service means it is not running, so the card offers only the row that arms
        // it.
        if (service == null) {
            ui.iconRow(dictation, R.drawable.art_mic, uiString(R.string.ui_enable_the_dictation_button_for_your_text_fields),
                uiString(R.string.ui_allow_consierge_to_display_the_dictation_button_in_your_text_fiel)) { arm() }
        } else {
            // While the service runs, exactly one of two rows is shown. If the pause is active,
            // the row ends the pause; otherwise the row starts it.
            if (BubblePause.active(prefs)) {
                ui.text(dictation, uiString(R.string.ui_temporarily_hidden), 15)
                ui.iconRow(dictation, R.drawable.art_clock, uiString(R.string.ui_show_again_now),
                    uiString(R.string.ui_the_button_returns_automatically_after_the_ten_minute_pause)) {
                    // render runs straight after the call so that the row swaps at once.
                    service.setBubblePause(false); render()
                }
            } else {
                ui.iconRow(dictation, R.drawable.art_clock, uiString(R.string.ui_hide_for_10_minutes)) {
                    service.setBubblePause(true); render()
                }
            }
            ui.iconRow(dictation, R.drawable.art_press, uiString(R.string.ui_pause_dictation),
                uiString(R.string.ui_stops_the_dictation_service_and_hides_the_button_in_your_apps)) {
                // The service is asked to end itself with the END action.
                startService(Intent(this, DictationService::class.java).setAction(DictationService.END))
                // The redraw happens 300 ms later rather than at once, so DictationService.active
                // is read after the service has had that long to act on END.
                ui.body.postDelayed(::render, 300)
            }
        }
        // The connection state picks both the title and the detail text. The tap opens the system
        // accessibility settings in either case.
        val connected = HelloService.isConnected
        ui.iconRow(dictation, R.drawable.art_sliders,
            uiString(if (connected) R.string.ui_manage_accessibility else R.string.ui_set_up_accessibility),
            uiString(if (connected) R.string.ui_under_accessibility_installed_apps_turn_the_consierge_service_off
                else R.string.ui_opens_android_settings_there_you_allow_consierge_to_insert_text_a)) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        val processing = MenuOptions.processing
        // Maps the two flags to a menu index. liveEditing off gives 0, whatever fastMode says.
        // liveEditing on with fastMode gives 1, and without it gives 2. For example,
        // liveEditing=true and fastMode=false selects processing[2].
        val processed = if (!prefs.getBoolean("liveEditing", false)) 0 else if (prefs.getBoolean("fastMode", false)) 1 else 2
        ui.iconRow(dictation, processing[processed].icon, processing[processed].title, processing[processed].description) {
            ui.optionMenu(uiString(R.string.ui_processing), processing, processed) { index ->
                prefs.edit().putBoolean("liveEditing", index > 0).putBoolean("fastMode", index == 1).apply()
                render()
            }
        }

        val personalize = section(uiString(R.string.ui_personalize))
        row(personalize, R.drawable.art_shield, uiString(R.string.ui_setup_access), R.string.ui_permissions_profiles_and_test_dictation, SetupActivity::class.java)
        // The detail line follows the server flag.
        row(personalize, R.drawable.art_voice, uiString(R.string.ui_speech_model_and_server),
            if (prefs.getBoolean("server", false)) R.string.ui_via_litellm else R.string.ui_locally_on_this_device, ModeActivity::class.java)
        row(personalize, R.drawable.art_chip, uiString(R.string.model_setup_title), R.string.ui_local_speech_recognition_or_litellm, ModelSetupActivity::class.java)
        // These rows all open PreferencesActivity and differ only in the section extra they pass.
        row(personalize, R.drawable.opt_business, uiString(R.string.ui_writing_style_per_app), R.string.ui_profiles_for_messengers_and_outlook, PreferencesActivity::class.java, "styles")
        row(personalize, R.drawable.opt_mic, uiString(R.string.ui_dictation_button), R.string.ui_symbol_position_and_gestures, PreferencesActivity::class.java, "bubble")
        row(personalize, R.drawable.ic_snippets, uiString(R.string.ui_text_snippets), R.string.ui_replace_spoken_shortcuts_with_text, PreferencesActivity::class.java, "snippets")
        row(personalize, R.drawable.art_book, uiString(R.string.ui_dictionary), R.string.ui_spell_names_and_technical_terms_correctly, PreferencesActivity::class.java, "words")
        row(personalize, R.drawable.art_chat, uiString(R.string.ui_reply_suggestions), R.string.ui_local_drafts_for_your_chats, PreferencesActivity::class.java, "replies")
        row(personalize, R.drawable.ic_learning, uiString(R.string.ui_learn_style), R.string.ui_your_examples_learning_sources_and_learned_habits, AdaptiveStyleActivity::class.java)
        row(personalize, R.drawable.ic_chat_memory, uiString(R.string.ui_conversation_memory), R.string.ui_context_core_notes_and_responder_per_chat, ChatMemoryActivity::class.java)
        row(personalize, R.drawable.art_clock, uiString(R.string.ui_recent_dictations), R.string.ui_local_history_and_retention, RecentDictationsActivity::class.java)
        row(personalize, R.drawable.ic_profile, uiString(R.string.app_language_title), R.string.app_language_detail, PreferencesActivity::class.java, "language")

        val tools = section(uiString(R.string.ui_tools))
        row(tools, R.drawable.opt_casual, uiString(R.string.ui_test_area), R.string.ui_try_dictation_in_the_app_s_text_field, ReplyDemoActivity::class.java)
        row(tools, R.drawable.opt_review, uiString(R.string.ui_text_lab), R.string.ui_text_lab_test_self_corrections, RefinerActivity::class.java)
        // This row passes its texts through exp instead of string resources, so it uses the String
        // overload of row.
        row(tools, R.drawable.art_pen, exp("Textwerkstatt"),
            exp("Diktat bewahren, umformulieren, übersetzen oder einen Prompt vorbereiten. Du prüfst jede Änderung."), WorkbenchActivity::class.java)
        row(tools, R.drawable.ic_cloud, uiString(R.string.lan_title), R.string.lan_intro, LanServersActivity::class.java)
        row(tools, R.drawable.art_clock, uiString(R.string.update_title), R.string.update_intro, UpdatesActivity::class.java)
        row(tools, R.drawable.art_shield, uiString(R.string.ui_open_diagnostics), R.string.ui_check_chat_context_and_copy_a_support_report, SupportActivity::class.java)
    }

    /**
     * Returns the new card so that the caller's rows are added under its heading.
     */
    private fun section(title: String): LinearLayout = ui.card().also { ui.heading(it, title, 18) }

    /**
     * Resolves the detail string resource and then delegates to the String overload.
     */
    private fun row(parent: LinearLayout, icon: Int, title: String, detail: Int, screen: Class<out Activity>, section: String? = null) =
        row(parent, icon, title, uiString(detail), screen, section)

    private fun row(parent: LinearLayout, icon: Int, title: String, detail: String, screen: Class<out Activity>, section: String? = null) =
        ui.iconRow(parent, icon, title, detail) { open(screen, section) }

    private fun open(screen: Class<out Activity>, section: String? = null) {
        // The section extra is added only when it is non-null, so screens without a section get a
        // plain intent.
        startActivity(Intent(this, screen).apply { if (section != null) putExtra("section", section) })
    }

    private fun arm() {
        // Without RECORD_AUDIO this only asks for the permission. The service is started later,
        // when onRequestPermissionsResult calls arm again after a grant.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 11)
        } else {
            // Started as a foreground service, followed by the same delayed redraw as ending
            // dictation.
            startForegroundService(Intent(this, DictationService::class.java))
            ui.body.postDelayed(::render, 300)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for code 11, the code arm uses, are handled here.
        if (requestCode != 11) return
        // Just one permission is requested, so the first result decides. An empty result array
        // counts as a denial and shows the toast.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) arm()
        else Toast.makeText(this, uiString(R.string.ui_please_allow_microphone_access_for_dictation), Toast.LENGTH_LONG).show()
    }
}
