/*
 * Shows the installed version, update status, update channel, auto-update switches and a readiness
 * checklist, and lets the user check for, download, install or cancel an update. The screen is
 * rebuilt in full by render, and a 500 ms tick on the main looper calls render again only when a
 * signature made from client state, busy flag, channel and readiness changes. Between rebuilds,
 * the tick updates the download bar in place. onResume reconciles the installer, registers this
 * activity as its foreground, renders and starts the tick. onPause stops the tick and unregisters.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

/** The complete installed-app updater UI with an accessible path from release to installation. */
class UpdatesActivity : Activity() {
  /**
   * Every tick and posted callback runs on the UI thread, so views can be touched directly.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * This is assigned in onCreate, so render must not run before it.
   */
  private lateinit var ui: ConsiergeScreen
  /**
   * The getter reads AppUpdates.client on each access instead of caching one instance.
   */
  private val client: AppUpdateClient get() = AppUpdates.client
  /**
   * These point at the views built by the latest render and stay null unless the state was
   * DOWNLOADING then.
   */
  private var progress: ProgressBar? = null
  private var progressText: TextView? = null
  /**
   * It starts empty, so the first tick after onResume always re-renders once, even though onResume
   * already rendered.
   */
  private var lastRender = ""
  private val tick = object : Runnable {
    override fun run() {
      // Rebuild the screen only when the coarse state signature changes.
      val signature = "${client.state}/${client.busy}/${client.channel}/${AppUpdateReadiness.state(this@UpdatesActivity)}"
      if (signature != lastRender) { lastRender = signature; render() }
      // Download progress is not part of the signature; update the existing bar and counter in place.
      if (client.state == "DOWNLOADING") {
        // For example, received 45_000_000 of total 90_000_000 gives 50. A total of 0 shows 0
        // instead of dividing by zero.
        val percent = if (client.total > 0) (client.received * 100 / client.total).toInt() else 0
        progress?.progress = percent
        // Integer division gives whole megabytes, so 1_500_000 bytes shows as 1.
        progressText?.text = getString(R.string.update_progress, percent, (client.received / 1_000_000).toInt(), (client.total / 1_000_000).toInt())
      }
      // The tick reschedules itself until onPause removes it.
      main.postDelayed(this, 500)
    }
  }
  override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); ui = ConsiergeScreen(this) }
  override fun onResume() {
    super.onResume()
    // Reconcile runs before this activity is registered and rendered.
    AppUpdateInstaller.reconcile(this)
    AppUpdateInstaller.foreground = this
    render()
    main.post(tick)
  }
  /**
   * The identity check keeps a foreground that another activity set later.
   */
  override fun onPause() { main.removeCallbacks(tick); if (AppUpdateInstaller.foreground === this) AppUpdateInstaller.foreground = null; super.onPause() }

  /**
   * This builds one card with a label row and a switch. Each toggle stores the value under key
   * through client.settings and refreshes the switch's label.
   */
  private fun setting(label: Int, detail: Int, key: String, checked: Boolean) {
    ui.card().let { card ->
      ui.iconRow(card, R.drawable.art_sliders, getString(label), getString(detail)) { }
      // A minimum height of 48 dp keeps the switch easy to tap.
      Switch(this).apply { minimumHeight = ui.dp(48); setPadding(ui.dp(10), ui.dp(6), ui.dp(10), ui.dp(6)); isChecked = checked
        SettingIndicator.label(this, getString(label), checked)
        setOnCheckedChangeListener { _, value ->
          client.settings(key, value); SettingIndicator.label(this, getString(label), value)
        }
      }.also(card::addView)
    }
  }

  private fun render() {
    // The scroll offset is saved before the body is emptied, and it is restored after the rebuild.
    val savedScroll = ui.scroll.scrollY
    ui.body.removeAllViews(); ui.brand()
    ui.illustratedHeading(ui.body, R.drawable.art_clock, getString(R.string.update_title), getString(R.string.update_intro))
    ui.card().let { card ->
      ui.heading(card, getString(R.string.update_installed, client.installed.versionName), 18)
      // A value of 0 means the app has never checked for updates, which shows the never-checked
      // text.
      val lastCheck = client.prefs.getLong("lastCheck", 0L)
      ui.text(card, if (lastCheck == 0L) getString(R.string.update_never_checked) else getString(R.string.update_last_checked, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(lastCheck))), 14)
      // A polite live region lets screen readers announce state changes.
      ui.text(card, stateLabel(), 16, if (client.state.endsWith("FAILED")) 0xffa32932.toInt() else ui.ink, true).accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
      // The old references are cleared first so the tick does not write to views that are no
      // longer shown.
      progress = null; progressText = null
      if (client.state == "DOWNLOADING") {
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; contentDescription = getString(R.string.update_downloading) }.also(card::addView)
        progressText = ui.text(card, "", 14)
      } else if (client.busy || client.state == "STAGING") ProgressBar(this).also(card::addView)
      // Checking is blocked while either the client or the installer is busy.
      ui.button(card, getString(R.string.update_check), true) { client.check() }.also { it.isEnabled = !client.busy && !AppUpdateInstaller.busy }
      // Cancel stays available for the whole install path, and render runs right away to show the
      // result.
      if (AppUpdateInstaller.busy || client.state in listOf("STAGING","INSTALLING","CONFIRM")) ui.button(card, getString(R.string.update_cancel_install)) { AppUpdateInstaller.cancelPending(this); render() }
      if (client.busy) ui.button(card, getString(R.string.update_cancel)) { client.cancel(); render() }
      client.candidate()?.let { candidate ->
        ui.card().let { offer ->
          ui.heading(offer, getString(R.string.update_version, candidate.versionName, (candidate.bytes / 1_000_000).toInt()), 19)
          ui.text(offer, candidate.notes)
          // Install appears only for a candidate that is already downloaded. Otherwise only
          // Download is offered.
          if (client.downloaded(candidate)) {
            ui.text(offer, getString(R.string.update_confirm_detail), 14)
            ui.button(offer, getString(R.string.update_install), true) {
              // If an install is already pending it is confirmed, otherwise a new one is staged.
              if (AppUpdateInstaller.pending != null) AppUpdateInstaller.confirmPending() else AppUpdateInstaller.stage(this)
            }.also { it.isEnabled = !client.busy && client.state !in listOf("STAGING","INSTALLING") }
          } else ui.button(offer, getString(R.string.update_download), true) { client.download() }.also { it.isEnabled = !client.busy }
        }
      }
    }
    ui.card().let { card ->
      ui.iconRow(card, R.drawable.art_chip, getString(R.string.update_channel), getString(if (client.channel == "beta") R.string.update_beta_detail else R.string.update_stable_detail)) {
        // Index 0 is stable and 1 is beta. Any channel other than stable opens with beta
        // preselected.
        ui.optionMenu(
          getString(R.string.update_channel),
          listOf(
            MenuOption(getString(R.string.update_stable), getString(R.string.update_stable_detail), R.drawable.art_shield),
            MenuOption(getString(R.string.update_beta), getString(R.string.update_beta_detail), R.drawable.art_chip),
          ),
          if (client.channel == "stable") 0 else 1,
        ) { selected ->
          client.switchChannel(if (selected == 0) "stable" else "beta")
          render()
        }
      }.also { it.isEnabled = !client.busy && !AppUpdateInstaller.busy }
      ui.text(card, getString(R.string.update_no_downgrade), 14)
      setting(R.string.update_auto_check, R.string.update_auto_check_detail, "autoCheck", client.autoCheck)
      setting(R.string.update_auto_download, R.string.update_auto_download_detail, "autoDownload", client.autoDownload)
      setting(R.string.update_wifi, R.string.update_wifi_detail, "wifiOnly", client.wifiOnly)
    }
    // The tick's signature also uses readiness, so a change here rebuilds the screen within about
    // 500 ms.
    val readiness = AppUpdateReadiness.state(this)
    ui.card().let { card ->
      ui.heading(card, getString(R.string.update_readiness), 19)
      ui.text(card, getString(R.string.update_readiness_detail), 14)
      // Each row reads as the label followed by ready or action needed.
      fun row(label: Int, ok: Boolean) { ui.text(card, getString(label) + ": " + getString(if (ok) R.string.update_ready else R.string.update_action_needed), 15, if (ok) 0xff13643e.toInt() else 0xffa32932.toInt()) }
      row(R.string.update_microphone, readiness.microphone)
      row(R.string.update_accessibility, readiness.accessibility)
      row(R.string.update_models, readiness.models)
      row(R.string.update_service, readiness.service)
      if (!readiness.accessibility) ui.button(card, getString(R.string.update_open_accessibility)) { startActivity(android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
      if (!readiness.models) ui.button(card, getString(R.string.update_open_models)) { startActivity(android.content.Intent(this, ModelSetupActivity::class.java)) }
      // Both the service and the microphone are fixed from the home screen, so this activity
      // finishes after opening it.
      if (!readiness.service || !readiness.microphone) ui.button(card, getString(R.string.update_open_home)) { startActivity(android.content.Intent(this, MainActivity::class.java)); finish() }
      ui.button(card, getString(R.string.update_refresh)) { render() }
      // This clears the readinessPending preference before closing.
      ui.button(card, getString(R.string.update_readiness_done)) { client.prefs.edit().putBoolean("readinessPending", false).apply(); finish() }
    }
    ui.card().let { card -> ui.text(card, getString(R.string.update_security_note), 14) }
    // Posting delays the scroll until the new content has been laid out. Without this, the saved
    // offset could be clamped against an empty body.
    ui.scroll.post { ui.scroll.scrollTo(0, savedScroll) }
  }

  /** Maps the client's state name to its user-facing label. */
  private fun stateLabel() = getString(when (client.state) {
    "CURRENT" -> R.string.update_current; "AVAILABLE" -> R.string.update_available; "WAIT_WIFI" -> R.string.update_wait_wifi
    "DOWNLOADING" -> R.string.update_downloading; "READY" -> R.string.update_download_ready; "CANCELLED" -> R.string.update_cancelled; "BUSY" -> R.string.update_busy; "CHECKING" -> R.string.update_checking
    "STAGING" -> R.string.update_staging; "CONFIRM" -> R.string.update_confirm; "INSTALLING" -> R.string.update_installing
    "UPDATED" -> R.string.update_updated; "INTERRUPTED" -> R.string.update_interrupted; "INSTALL_FAILED" -> R.string.update_install_failed
    "DOWNLOAD_FAILED" -> R.string.update_download_failed; "CHECK_FAILED" -> R.string.update_check_failed
    else -> R.string.update_idle
  })
}
