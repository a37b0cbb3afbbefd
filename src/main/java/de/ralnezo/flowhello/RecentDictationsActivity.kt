/*
 * Builds the recent-dictations screen from RecentDictations state and rebuilds it on every change.
 * onResume registers render as the RecentDictations.onChange callback, and onPause removes it, so
 * the screen only redraws while it is in front. Each render clears the body and adds cards again
 * from the current retention mode and list. It restores the previous scroll position afterwards.
 * Row buttons check again that their entry still exists before they act on it.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Shows recently inserted dictations grouped by day and lets the user choose how long they are kept.
 */
class RecentDictationsActivity : Activity() {
    private lateinit var ui: ConsiergeScreen
    /**
     * Keep this order in step with HistoryMode: the menu uses mode.ordinal as the selected index
     * and maps a choice back with HistoryMode.entries[selected].
     */
    private val options = listOf(
        MenuOption(uiString(R.string.ui_off), uiString(R.string.ui_does_not_keep_dictations_in_history), R.drawable.art_shield),
        MenuOption(uiString(R.string.ui_15_minutes), uiString(R.string.ui_up_to_ten_dictations_in_memory_only_ends_with_the_app_process), R.drawable.art_clock),
        MenuOption(uiString(R.string.ui_24_hours), uiString(R.string.ui_up_to_100_dictations_encrypted_on_this_device_available_after_res), R.drawable.art_book)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps dictated text out of screenshots and the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ui = ConsiergeScreen(this)
        // The framework does not restore the scroll position, because render puts it back itself
        // after rebuilding the content.
        ui.scroll.isSaveFromParentEnabled = false
    }
    /**
     * Registers before the first render so that changes made from then on redraw the screen.
     */
    override fun onResume() { super.onResume(); RecentDictations.onChange = { render() }; render() }
    /**
     * Drops the callback and the views so dictation text is not kept on screen while paused.
     */
    override fun onPause() { RecentDictations.onChange = null; ui.body.removeAllViews(); super.onPause() }

    private fun render() {
        // Read before the views are removed, because removing them shrinks the content and resets
        // scrollY.
        val returnScroll = ui.scroll.scrollY
        ui.body.removeAllViews()
        ui.brand()
        ui.illustratedHeading(ui.body, R.drawable.art_clock, uiString(R.string.ui_recent_dictations), uiString(R.string.ui_your_inserted_texts_grouped_by_day))
        val mode = RecentDictations.mode(this)
        val historyControls = ui.card()
        val retention = ui.iconRow(historyControls, R.drawable.art_clock, uiString(R.string.ui_retention), mode.label) {
            ui.optionMenu(uiString(R.string.ui_keep_dictations), options, mode.ordinal) { selected ->
                val selectedMode = HistoryMode.entries[selected]
                if (selectedMode != mode) {
                    // setMode returning false leaves the mode unchanged and shows an error toast.
                    val changeRetention = { if (!RecentDictations.setMode(this, selectedMode)) Toast.makeText(this, uiString(R.string.ui_could_not_change_retention), Toast.LENGTH_LONG).show() }
                    // With no stored entries nothing can be lost, so the change applies without
                    // asking. Otherwise a confirmation dialog warns that the existing history will
                    // be deleted.
                    if (RecentDictations.list(this).isEmpty()) changeRetention()
                    else ConsiergeDialogBuilder(this).setTitle(uiString(R.string.ui_change_retention)).setMessage(uiString(R.string.ui_changing_retention_deletes_the_existing_history_on_this_device)).setNegativeButton(uiString(R.string.ui_cancel), null).setPositiveButton(uiString(R.string.ui_change)) { _, _ -> changeRetention() }.show()
                }
            }
        }
        (retention.findViewWithTag<TextView>("consierge.row.detail")).setTextColor(if (mode == HistoryMode.OFF) 0xFFA32932.toInt() else 0xFF13643E.toInt())
        // OFF has no list to show, so render stops after the hint.
        if (mode == HistoryMode.OFF) { ui.text(historyControls, uiString(R.string.ui_choose_a_retention_period_to_see_future_dictations_here)); return }
        ui.text(historyControls, if (mode == HistoryMode.SESSION) uiString(R.string.ui_up_to_ten_dictations_stay_in_memory_for_15_minutes) else uiString(R.string.ui_up_to_100_dictations_remain_readable_for_at_most_24_hours_device), 14)
        val entries = RecentDictations.list(this)
        // storageIssue is a global flag, so the note appears whether or not any listed entry was
        // affected.
        if (RecentDictations.storageIssue) ui.text(historyControls, uiString(R.string.ui_at_least_one_dictation_could_not_be_kept_history_accepts_texts_up), 14)
        if (entries.isEmpty()) { ui.text(ui.body, uiString(R.string.ui_once_you_insert_a_dictation_it_appears_here)); return }
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val dayFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(AppLanguage.context().resources.configuration.locales[0])
        val timeFormat = DateTimeFormatter.ofPattern("HH:mm", AppLanguage.context().resources.configuration.locales[0])
        val packageLabels = mutableMapOf<String, String>()
        // groupBy keeps first-seen order, so days and entries appear in the order list returns
        // them.
        entries.groupBy { Instant.ofEpochMilli(it.time.wall).atZone(zone).toLocalDate() }.forEach { (day, dayEntries) ->
            ui.heading(ui.body, when (day) { today -> uiString(R.string.ui_today); today.minusDays(1) -> uiString(R.string.ui_yesterday); else -> dayFormat.format(day) }, 20)
            dayEntries.forEach { entry ->
                val card = ui.card()
                // Caches one label per package for this render, so the package manager is not
                // queried again for repeated apps.
                val app = packageLabels.getOrPut(entry.app) {
                    when (val targetApp = TargetApp.forPackage(entry.app)) {
                        TargetApp.DEMO -> "Consierge"
                        // An app that is not installed falls back to its raw package name.
                        null -> try { packageManager.getApplicationLabel(packageManager.getApplicationInfo(entry.app, 0)).toString() } catch (e: PackageManager.NameNotFoundException) { entry.app }
                        else -> targetApp.label
                    }
                }
                // The time uses a 24-hour clock in the device zone, for example 14:05 · label.
                ui.heading(card, "${timeFormat.format(Instant.ofEpochMilli(entry.time.wall).atZone(zone))} · $app", 17)
                ui.text(card, entry.text)
                ui.button(card, uiString(R.string.ui_copy_text)) {
                    // The entry may have expired or been deleted since this render. If it is gone,
                    // render again instead of copying stale text.
                    val current = RecentDictations.list(this).firstOrNull { it.id == entry.id }
                    if (current == null) render() else SupportReport.copy(this, "Consierge", current.text)
                }
                ui.button(card, uiString(R.string.ui_diagnostics)) {
                    // Opens diagnostics only for an entry that still exists, otherwise refreshes
                    // the list.
                    if (RecentDictations.list(this).any { it.id == entry.id }) SupportActivity.open(this, entry.id) else render()
                }
                ui.button(card, uiString(R.string.ui_delete_dictation)) { RecentDictations.delete(this, entry.id) }
            }
        }
        // Deleting with a null id is what this button uses to clear the whole history, after
        // confirmation.
        ui.button(ui.body, uiString(R.string.ui_clear_history)) { ConsiergeDialogBuilder(this).setTitle(uiString(R.string.ui_delete_all_dictations)).setNegativeButton(uiString(R.string.ui_cancel), null).setPositiveButton(uiString(R.string.ui_clear_history)) { _, _ -> RecentDictations.delete(this, null) }.show() }
        // Posted so the scroll runs after the new content has been laid out. An immediate scrollTo
        // would be clamped by the still-empty body.
        ui.scroll.post { ui.scroll.scrollTo(0, returnScroll) }
    }
}
