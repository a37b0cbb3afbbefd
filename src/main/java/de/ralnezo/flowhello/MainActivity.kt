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
    private lateinit var ui: ConsiergeScreen
    private val prefs by lazy { getSharedPreferences("hello", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ConsiergeScreen(this)
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        ui.body.removeAllViews()
        ui.brand()
        if (AppUpdates.client.prefs.getBoolean("readinessPending", false)) {
            ui.iconRow(ui.card(ui.light), R.drawable.art_shield, uiString(R.string.update_recovery_banner)) { }
        }

        val dictation = ui.card()
        ui.heading(dictation, uiString(R.string.ui_dictation_ready), 18)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ui.iconRow(dictation, R.drawable.art_mic, uiString(R.string.ui_allow_microphone),
                uiString(R.string.ui_android_permission_for_the_dictation_button)) {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 11)
            }
        }
        ui.iconRow(dictation, R.drawable.art_sliders, uiString(R.string.ui_set_up_accessibility),
            uiString(R.string.ui_opens_android_settings_there_you_allow_consierge_to_insert_text_a)) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        val processing = MenuOptions.processing
        val processed = if (!prefs.getBoolean("liveEditing", false)) 0 else if (prefs.getBoolean("fastMode", false)) 1 else 2
        ui.iconRow(dictation, processing[processed].icon, processing[processed].title, processing[processed].description) {
            ui.optionMenu(uiString(R.string.ui_processing), processing, processed) { index ->
                prefs.edit().putBoolean("liveEditing", index > 0).putBoolean("fastMode", index == 1).apply()
                render()
            }
        }

        val personalize = section(uiString(R.string.ui_personalize))
        row(personalize, R.drawable.art_clock, R.string.ui_recent_dictations, R.string.ui_local_history_and_retention, RecentDictationsActivity::class.java)

        val tools = section(uiString(R.string.ui_tools))
        row(tools, R.drawable.opt_casual, R.string.ui_test_area, R.string.ui_try_dictation_in_the_app_s_text_field, ReplyDemoActivity::class.java)
        row(tools, R.drawable.art_shield, R.string.ui_open_diagnostics, R.string.ui_check_chat_context_and_copy_a_support_report, SupportActivity::class.java)
    }

    private fun section(title: String): LinearLayout = ui.card().also { ui.heading(it, title, 18) }

    private fun row(parent: LinearLayout, icon: Int, title: Int, detail: Int, screen: Class<out Activity>, section: String? = null) =
        ui.iconRow(parent, icon, uiString(title), uiString(detail)) { open(screen, section) }

    private fun open(screen: Class<out Activity>, section: String? = null) {
        startActivity(Intent(this, screen).apply { if (section != null) putExtra("section", section) })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 11) return
        render()
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) Toast.makeText(this, uiString(R.string.ui_please_allow_microphone_access_for_dictation), Toast.LENGTH_LONG).show()
    }
}
