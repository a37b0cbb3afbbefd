/*
 * Builds the speech recognition settings screen, in which every choice is written straight to the
 * private "hello" preferences and most actions close the activity. The dictation language is
 * picked from a menu whose index maps onto DictationLanguage entries. The local-model card sets
 * "server" to false. The server card folds open a form that hands its URL, alias and key to
 * ServerSpeech.save, or wipes the stored connection. Whether that form is open is kept in
 * showServer across recreation.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

// Speech recognition settings: dictation language, local model, and optional LiteLLM server connection.
class ModeActivity : Activity() {

    /**
     * Whether the server form is expanded, restored in onCreate from the saved bundle or else from
     * the "server" preference.
     */
    private var showServer = false

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        state.putBoolean("showServer", showServer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window, which holds an API key field, out of screenshots and
        // non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val prefs = getSharedPreferences("hello", MODE_PRIVATE)
        val ui = ConsiergeScreen(this)
        ui.brand()
        ui.illustratedHeading(ui.body, R.drawable.art_chip, uiString(R.string.ui_speech_recognition))
        val settings = ui.card()
        ui.heading(settings, uiString(R.string.ui_dictation_language), 20)
        // The menu index is used directly as a DictationLanguage ordinal (both when opening the
        // menu and when saving), so this list must stay in the enum's declaration order.
        val languageOptions = listOf(
            MenuOption(uiString(R.string.ui_automatic), uiString(R.string.ui_preserves_language_switching_and_sends_no_language_hint_to_the_se), R.drawable.art_chat),
            MenuOption(uiString(R.string.ui_deutsch), uiString(R.string.ui_uses_german_writing_rules_and_the_server_hint_de), R.drawable.art_pen),
            MenuOption(uiString(R.string.ui_english), uiString(R.string.ui_uses_english_writing_rules_and_the_server_hint_en), R.drawable.art_pen)
        )
        // The click handler is attached afterwards because it has to rewrite this same button's
        // text.
        val selectDictationLanguage = ui.button(settings, languageLabel(prefs)) { }
        selectDictationLanguage.setOnClickListener {
            ui.optionMenu(
                uiString(R.string.ui_dictation_language),
                languageOptions,
                DictationLanguage.from(prefs).ordinal
            ) { selected ->
                prefs.edit().putString("dictationLanguage", DictationLanguage.entries[selected].name).apply()
                // The label is re-read from prefs, which apply() has already updated in memory.
                selectDictationLanguage.text = languageLabel(prefs)
            }
        }
        ui.text(settings, uiString(R.string.ui_parakeet_recognizes_the_language_automatically_on_the_device_engl), 14)
        ui.iconRow(settings, R.drawable.art_mic, uiString(R.string.ui_test_dictation),
            uiString(R.string.ui_try_selected_language_in_the_test_field)) {
            startActivity(Intent(this, SetupActivity::class.java).putExtra("languagePractice", true)) }

        val choices = ui.card()
        ui.heading(choices, uiString(R.string.ui_on_this_device), 20)
        ui.text(choices, uiString(R.string.ui_parakeet_ultra_int8_recognizes_dictation_directly_on_your_phone))
        // A missing "server" key counts as false, so the local model is the default and is shown
        // as selected.
        val showOnDevice = !prefs.getBoolean("server", false)
        ui.button(choices, if (showOnDevice) uiString(R.string.ui_local_selected_done) else uiString(R.string.ui_use_local_model), true) {
            prefs.edit().putBoolean("server", false).apply()
            finish()
        }

        val server = ui.card()
        val details = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val savedServer = prefs.getBoolean("server", false)
        // After recreation the user's own expand or collapse choice wins. For example, with
        // "server" true but the form collapsed before rotation, it stays collapsed.
        showServer = savedInstanceState?.getBoolean("showServer") ?: savedServer
        ui.iconRow(server, R.drawable.art_sliders, uiString(R.string.ui_litellm_server),
            if (savedServer) uiString(R.string.ui_active_edit_connection) else uiString(R.string.ui_configure_optional_connection)) {
            showServer = !showServer
            details.visibility = if (showServer) View.VISIBLE else View.GONE
        }
        server.addView(details)
        details.visibility = if (showServer) View.VISIBLE else View.GONE
        ui.text(details, uiString(R.string.ui_in_server_mode_the_recording_is_sent_to_this_address_after_stoppi), 15)
        val base = field(ui, details, this, uiString(R.string.ui_https_base_url), prefs.getString("base", "") ?: "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val alias = field(ui, details, this, uiString(R.string.ui_model_alias), prefs.getString("alias", "") ?: "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        // The key field always starts empty and a stored key is never shown back.
        val key = field(ui, details, this, uiString(R.string.ui_api_key), "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val error = ui.text(details, "", 15)
        error.visibility = View.GONE
        // A polite live region lets accessibility services announce the error when it appears.
        error.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        ui.button(details, uiString(R.string.ui_save_and_use_server)) {
            // Any exception from save, whatever its cause, shows the same generic message and
            // leaves the screen open. On success the typed key is cleared before closing.
            try {
                ServerSpeech.save(this, base.text.toString().trim(), alias.text.toString().trim(), key.text.toString().trim())
                key.text.clear()
                finish()
            } catch (e: Exception) {
                error.visibility = View.VISIBLE
                error.text = uiString(R.string.ui_please_check_the_https_base_url_model_alias_and_api_key)
            }
        }
        // Offered only when a stored "secret" exists, and removes it together with "iv", "base"
        // and "alias", then switches back to the local model.
        if (prefs.contains("secret")) ui.button(details, uiString(R.string.ui_remove_server_access)) {
            prefs.edit().remove("secret").remove("iv").remove("base").remove("alias").putBoolean("server", false).apply()
            finish()
        }
    }

    private fun languageLabel(preferences: SharedPreferences): String =
        DictationLanguage.from(preferences).label

    private fun field(ui: ConsiergeScreen, parent: LinearLayout, activity: Activity, label: String, value: String, inputType: Int): EditText {
        val fieldLabel = ui.text(parent, label, 15, ui.ink, true)
        val editor = EditText(activity).apply {
            // A generated id is needed so the label's labelFor can point at this editor.
            id = View.generateViewId()
            setInputType(inputType)
            setSingleLine()
            setText(value)
            ui.interactive(this, ConsiergeScreen.Control.FIELD)
            // Without saved view state, recreation reloads text from prefs, so a typed key is not
            // restored.
            isSaveEnabled = false
            // Asks the keyboard not to learn from the typed URL, alias or key.
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        fieldLabel.labelFor = editor.id
        parent.addView(editor)
        return editor
    }

}
