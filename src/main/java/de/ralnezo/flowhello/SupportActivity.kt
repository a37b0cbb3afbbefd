/*
 * Shows either general support help or diagnostics for one recent dictation, chosen by the
 * optional "entry" extra. Each call to render clears the body and rebuilds every card. In entry
 * mode, RecentDictations.onChange points at render between onResume and onPause, so history
 * changes redraw the screen. The copy button copies exactly the diagnostic text built in that
 * render pass.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

/** Support and dictation diagnostics screen. The window is marked secure so
 *  its contents stay out of screenshots and recents. */
class SupportActivity : Activity() {
    /**
     * Read from the intent on each access. Null means general help mode; any other value means the
     * screen is tied to that history entry.
     */
    private val entryId get() = intent.getStringExtra("entry")
    private lateinit var ui: ConsiergeScreen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ui = ConsiergeScreen(this)
        // The scroll view's state is not saved or restored along with its parent's.
        ui.scroll.isSaveFromParentEnabled = false
    }

    override fun onResume() {
        super.onResume()
        // Only entry mode subscribes to history changes. It does so before the first render so
        // that later changes trigger a redraw.
        if (entryId != null) RecentDictations.onChange = ::render
        render()
    }

    override fun onPause() {
        if (entryId != null) RecentDictations.onChange = null
        // Views are dropped while paused; onResume always renders again.
        ui.body.removeAllViews()
        super.onPause()
    }

    fun render() {
        ui.body.removeAllViews()
        ui.brand()
        ui.illustratedHeading(
            ui.body,
            R.drawable.art_shield,
            if (entryId == null) uiString(R.string.ui_diagnostics_help)
            else uiString(R.string.ui_dictation_diagnostics)
        )
        val entry = entryId?.let { id -> RecentDictations.list(this).firstOrNull { it.id == id } }
        // An entry id whose entry is gone from the list shows only the expired notice and the Done
        // button.
        if (entryId != null && entry == null) {
            ui.text(ui.card(), uiString(R.string.ui_the_history_entry_expired_or_was_deleted))
        } else {
            // Only general mode uses the last reported issue; entry mode passes a null issue to
            // the diagnostic text.
            val issue = if (entryId == null) SupportReport.last else null
            if (entryId == null) {
                val card = ui.card()
                ui.heading(card, issue?.heading ?: uiString(R.string.ui_reply_arrow_in_chat), 18)
                ui.text(
                    card,
                    issue?.explanation
                        ?: uiString(R.string.ui_tap_the_message_field_then_the_reply_arrow_next_to_the_microphone)
                )
                ui.text(
                    card,
                    issue?.nextStep
                        ?: uiString(R.string.ui_if_the_visible_history_is_ambiguous_reply_to_a_single_message_in)
                )
            }
            val version = packageManager.getPackageInfo(packageName, 0).versionName ?: "unbekannt"
            val text = SupportReport.diagnostic(
                version,
                Build.VERSION.SDK_INT,
                issue,
                entry?.server,
                entry?.edit,
                entry?.finishMs,
                true
            )
            val details = ui.card()
            ui.heading(details, uiString(R.string.ui_technical_details), 18)
            ui.text(details, text)
            ui.text(details, uiString(R.string.ui_only_these_details_are_copied_you_decide_whether_and_with_whom_to), 14)
            ui.button(details, uiString(R.string.ui_copy_support_report), true) {
                // The entry is checked again at tap time. If it has vanished, render shows the
                // expired notice instead of copying outdated text.
                if (entryId == null || RecentDictations.list(this).any { it.id == entryId }) {
                    SupportReport.copy(this, uiString(R.string.ui_consierge_diagnostics), text)
                } else render()
            }
        }

        ui.button(ui.body, uiString(R.string.ui_done)) { finish() }
    }

    companion object {
        fun open(c: Context, entryId: String? = null) {
            c.startActivity(Intent(c, SupportActivity::class.java).apply {
                if (entryId != null) putExtra("entry", entryId)
                // Starting an activity from a non-Activity context requires a new task.
                if (c !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
