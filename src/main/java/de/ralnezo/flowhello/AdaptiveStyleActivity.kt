/*
 * Builds the adaptive style learning screens inside one activity: a home page with the retention
 * period and learning switches, an example page for analyzing self-written text, an overview of
 * learned contexts, a single context's habits, and a before/after preview. Every change of state
 * goes through render(), which clears the body, reads the stored settings again and draws the page
 * held in page, so each screen always reflects the current store. When the instance is an
 * OwnExampleActivity it instead serves a text selection handed over by another app and stays on
 * the example page. Typed text is never persisted here: fields skip state saving and onStop clears
 * them.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date

/** Settings, overview and preview screens for adaptive style learning. */
open class AdaptiveStyleActivity : Activity() {

    /**
     * Created only at the end of onCreate, after the incoming checks that may finish early, so
     * callers that can run without it (onStop) test isInitialized first.
     */
    private lateinit var ui: ConsiergeScreen
    /**
     * Requested page; render() may override it, forcing HOME while learning is off and EXAMPLE for
     * the incoming flow.
     */
    private var page = Page.HOME
    /**
     * Id of the context shown on the SCOPE page; scope() returns to SCOPES if no stored context
     * has this id any more.
     */
    private var scopeId = ""
    /**
     * Package the example is attributed to, starting at the first package of the WHATSAPP target
     * until the user picks another app.
     */
    private var sampleApp = TargetApp.WHATSAPP.packages.first()
    private var sampleCategory = StyleCategory.PRIVATE
    private var sampleChat: String? = null
    /**
     * These flags hold the incoming flow's choices: app and category must be picked explicitly,
     * and ownership confirmed, before Analyze accepts the text.
     */
    private var appChosen = false
    private var categoryChosen = false
    private var categoryOnly = false
    private var confirmedOwn = false
    /**
     * Context and example index for the PREVIEW page, set by openPreview; previewIndex indexes the
     * parallel examples and labels lists in preview().
     */
    private var previewLeaf: AdaptiveLeaf? = null
    private var previewIndex = 0
    /** Field holding the current, never persisted example text. */
    private var sampleField: EditText? = null
    /**
     * Text selected in the calling app; read once in onCreate, updated by refreshExample, and
     * emptied in onStop.
     */
    private var incomingText = ""

    /**
     * True only when this instance is the OwnExampleActivity subtype that handles shared text
     * selections.
     */
    private val isIncoming get() = this is OwnExampleActivity
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by render() for the moment the retention period ends, so the screen is redrawn then
     * with freshly read settings.
     */
    private val expiry = Runnable { render() }
    private val prefs by lazy { getSharedPreferences("hello", MODE_PRIVATE) }
    /**
     * Parallel to durationOptions: menu position i means durations[i] days, and 0 means learning
     * is off.
     */
    private val durations = listOf(0, 7, 30)
    private val durationOptions = listOf(
        MenuOption(
            uiString(R.string.ui_off),
            uiString(R.string.ui_stops_style_learning_and_deletes_learned_features_on_this_device),
            R.drawable.art_shield,
        ),
        MenuOption(
            uiString(R.string.ui_7_days),
            uiString(R.string.ui_uses_your_style_features_for_up_to_one_week),
            R.drawable.art_clock,
        ),
        MenuOption(
            uiString(R.string.ui_30_days),
            uiString(R.string.ui_uses_your_style_features_for_up_to_30_days),
            R.drawable.art_book,
        ),
    )

    /**
     * Back navigation walks PREVIEW to SCOPE to SCOPES to HOME; EXAMPLE also returns to HOME.
     */
    private enum class Page { HOME, EXAMPLE, SCOPES, SCOPE, PREVIEW }

    /**
     * Reads and validates an incoming selection before any UI exists, so an invalid one finishes
     * the activity without building a screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while private
        // text is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (isIncoming) {
            // The selection is only taken on a first creation; after a recreation
            // savedInstanceState is non-null, the text becomes empty and the length check below
            // finishes the activity.
            incomingText = if (
                savedInstanceState == null &&
                intent.action == Intent.ACTION_PROCESS_TEXT &&
                intent.type == "text/plain"
            ) {
                // A failing extra lookup or a missing extra both end up as an empty string.
                runCatching { intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) }
                    .getOrNull()
                    ?.toString()
                    .orEmpty()
            } else {
                ""
            }
            // Replaces the launching intent so the selected text no longer lives in the intent
            // this activity returns from getIntent.
            intent = Intent()
            // For example a 5-character or a 2001-character selection shows the hint and closes; 6
            // up to 2000 characters continue.
            if (incomingText.length !in 6..2000) {
                toast(uiString(R.string.ui_select_6_to_2_000_characters_from_text_you_wrote_yourself))
                finish(); return
            }
            // Return no replacement text to the calling app.
            setResult(RESULT_CANCELED)
        } else if (intent.getBooleanExtra("openLearningOverview", false)) {
            page = Page.SCOPES
        }
        ui = ConsiergeScreen(this)
        // Keep the private text out of the saved view state.
        ui.scroll.isSaveFromParentEnabled = false
        // The default category comes from the personalization stored for the default app.
        sampleCategory = Personalization.category(prefs, sampleApp)
    }

    /**
     * onStop removed all views, so the page is rebuilt each time the screen becomes visible again.
     */
    override fun onStart() {
        super.onStart()
        // onCreate may already have finished the activity.
        if (!isFinishing) render()
    }

    /**
     * The pending expiry redraw is cancelled here; the next render() schedules it again.
     */
    override fun onStop() {
        handler.removeCallbacks(expiry)
        // Discard the entered text and any incoming selection once the screen is no longer visible.
        sampleField?.text?.clear()
        sampleField = null
        if (::ui.isInitialized) ui.body.removeAllViews()
        incomingText = ""
        // The incoming flow does not survive leaving the screen: the selection is gone, so the
        // activity closes instead of resuming empty.
        if (isIncoming && !isFinishing) finish()
        super.onStop()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The incoming flow has a single page, so back always closes it.
        if (isIncoming) { finish(); return }
        when (page) {
            Page.PREVIEW -> show(Page.SCOPE)
            Page.SCOPE -> show(Page.SCOPES)
            Page.EXAMPLE, Page.SCOPES -> show(Page.HOME)
            Page.HOME -> super.onBackPressed()
        }
    }

    /**
     * Navigation helper: switches page, redraws and scrolls back to the top, since the scroll view
     * keeps its position across renders.
     */
    private fun show(next: Page) {
        page = next
        render()
        ui.scroll.scrollTo(0, 0)
    }
    /**
     * pendingExample is the draft to put back into the example field after a redraw; the incoming
     * flow uses incomingText instead.
     */
    private fun render(pendingExample: String = "") {
        // The old field is about to be removed; the example page sets this again if it creates a
        // new one.
        sampleField = null
        ui.body.removeAllViews()
        ui.brand()
        val settings = AdaptiveStyleStore.settings(this)
        handler.removeCallbacks(expiry)
        if (settings.days > 0) {
            // Delay until expiry, at least 1 ms: if expiresAt is already past, the difference is
            // negative and the redraw runs on the next loop turn.
            handler.postDelayed(expiry, (settings.expiresAt - System.currentTimeMillis()).coerceAtLeast(1))
        }
        // Expiry can happen while the system keeps the learning view alive. Return to the
        // neutral top level instead of presenting expired learning controls or data.
        if (settings.days == 0) page = Page.HOME
        else if (isIncoming) page = Page.EXAMPLE
        when (page) {
            Page.PREVIEW -> preview()
            Page.SCOPE -> scope()
            Page.EXAMPLE -> example(if (isIncoming) incomingText else pendingExample)
            Page.SCOPES -> scopes()
            Page.HOME -> home(settings)
        }
    }

    /**
     * Draws the retention card and, only when a period is set, the learning sources and overview
     * cards.
     */
    private fun home(settings: AdaptiveSettings) {
        ui.illustratedHeading(
            ui.body,
            R.drawable.ic_learning,
            uiString(R.string.ui_learn_style),
            getString(R.string.exp_learning_capabilities),
        )
        ui.card().apply {
            ui.iconRow(
                this,
                R.drawable.art_clock,
                uiString(R.string.ui_retention),
                if (settings.days == 0) uiString(R.string.ui_off)
                else uiString(R.string.ui_config_days_days, settings.days),
            ) {
                // The menu preselects the current period by its position in durations.
                optionMenu(
                    ui,
                    uiString(R.string.ui_keep_style_features),
                    durationOptions,
                    durations.indexOf(settings.days),
                ) { selected ->
                    val selectedDuration = durations[selected]
                    // Picking the already active period changes nothing.
                    if (selectedDuration == settings.days) return@optionMenu
                    // Writes the new period; dictation and chat learning keep their state only for
                    // a non-zero period, so switching to Off passes false for both.
                    fun apply() {
                        AdaptiveStyleStore.configure(
                            this@AdaptiveStyleActivity,
                            selectedDuration,
                            settings.learnDictations && selectedDuration != 0,
                            settings.learnChat && selectedDuration != 0,
                        )
                        render()
                    }
                    // Turning learning off deletes learned data, so it asks first; a cancelled
                    // dialog leaves the settings untouched.
                    if (selectedDuration == 0) {
                        confirm(
                            uiString(R.string.ui_turn_off_style_learning),
                            uiString(R.string.ui_all_learned_features_and_chat_aliases_will_be_deleted),
                            uiString(R.string.ui_turn_off),
                        ) { apply() }
                    } else apply()
                }
            }.findViewWithTag<TextView>("consierge.row.detail").setTextColor(
                if (settings.days > 0) -15506370 else -6084302,
            )
            ui.text(this, getString(R.string.exp_learning_privacy), 14)
            // Shows the end time in the short date and time format of the default locale when an
            // expiry is stored.
            if (settings.expiresAt > 0) {
                ui.text(
                    this,
                    uiString(
                        R.string.ui_allowed_until_until_use_ends_on_expiry_consierge_deletes_the_lear,
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                            .format(Date(settings.expiresAt)),
                    ),
                    14,
                )
            }
            if (isIncoming && settings.days == 0) {
                ui.text(this, uiString(R.string.ui_the_selected_text_has_not_been_analyzed_yet_choose_a_period_if_yo))
            }
        }
        // With learning off the page ends after the retention card.
        if (settings.days == 0) return
        ui.card().apply {
            ui.heading(this, uiString(R.string.ui_learning_sources), 18)
            // Starting a new example clears any chat profile left from an earlier example.
            ui.iconRow(this, R.drawable.art_pen, uiString(R.string.ui_add_own_example), uiString(R.string.ui_analyze_self_written_text_for_an_app_and_category)) { sampleChat = null; show(Page.EXAMPLE) }
            // Turning on writes at once; turning off first redraws, which resets the switch to the
            // stored on state, and writes only after confirmation.
            toggle(this, uiString(R.string.ui_learn_from_own_dictations), settings.learnDictations) {
                if (it) AdaptiveStyleStore.configure(this@AdaptiveStyleActivity, settings.days, true, settings.learnChat).also { render() }
                else { render(); confirm(uiString(R.string.ui_turn_off_learning_from_dictations), uiString(R.string.ui_observations_derived_from_raw_dictations_will_be_deleted), uiString(R.string.ui_turn_off)) {
                    // Settings are read again on confirmation, since the period may have changed
                    // while the dialog was open, and nothing is written if learning is off by
                    // then.
                    val current = AdaptiveStyleStore.settings(this@AdaptiveStyleActivity)
                    if (current.days > 0) AdaptiveStyleStore.configure(this@AdaptiveStyleActivity, current.days, false, current.learnChat)
                    render() } }
            }
            ui.text(this, uiString(R.string.ui_uses_the_raw_recognition_of_an_inserted_dictation_before_editing), 14)
            // Same pattern as the dictation switch: enable directly, disable only after
            // confirmation with freshly read settings.
            toggle(this, uiString(R.string.ui_learn_style_per_chat), settings.learnChat) {
                if (it) AdaptiveStyleStore.configure(this@AdaptiveStyleActivity, settings.days, settings.learnDictations, true).also { render() }
                else { render(); confirm(uiString(R.string.ui_turn_off_chat_adaptation), uiString(R.string.ui_the_associated_chat_profiles_and_aliases_will_be_deleted), uiString(R.string.ui_turn_off)) {
                    val current = AdaptiveStyleStore.settings(this@AdaptiveStyleActivity)
                    if (current.days > 0) AdaptiveStyleStore.configure(this@AdaptiveStyleActivity, current.days, current.learnDictations, false)
                    render() } }
            }
            ui.text(this, uiString(R.string.ui_a_protected_identifier_matches_features_to_the_chat_whatsapp_can), 14)
            // Reversed confirmation: enabling own wording needs confirmation, disabling applies
            // immediately; the redraw before the dialog shows the switch off until saved.
            toggle(this, getString(R.string.exp_auto_wording), AdaptiveStyleStore.ownWordingEnabled(this@AdaptiveStyleActivity)) {
                if (it) {
                    render()
                    confirm(
                        getString(R.string.exp_auto_wording),
                        getString(R.string.exp_auto_wording_detail),
                        uiString(R.string.ui_save),
                    ) {
                        AdaptiveStyleStore.configureOwnWording(this@AdaptiveStyleActivity, true)
                        render()
                    }
                } else {
                    AdaptiveStyleStore.configureOwnWording(this@AdaptiveStyleActivity, false)
                    render()
                }
            }
            ui.text(this, getString(R.string.exp_auto_wording_detail), 14)
        }
        ui.card().also {
            // The overview row shows how many learned contexts the store currently holds.
            val count = AdaptiveStyleStore.scopes(this).size
            ui.iconRow(it, R.drawable.art_book, uiString(R.string.ui_learning_overview), if (count == 0) uiString(R.string.ui_no_learned_features_yet) else uiString(R.string.ui_items_size_contexts_manage_habits_and_chat_profiles, count)) { show(Page.SCOPES) }
        }
    }

    /**
     * Adds a labeled switch; SettingIndicator is updated with the new state before the change
     * callback runs.
     */
    private fun toggle(
        parent: LinearLayout,
        title: String,
        value: Boolean,
        change: (Boolean) -> Unit,
    ) {
        parent.addView(
            Switch(this).apply {
                text = title; minHeight = ui.dp(48); textSize = 16f; setTextColor(ui.ink)
                switchPadding = ui.dp(10); isChecked = value
                SettingIndicator.label(this, title, isChecked)
                setOnCheckedChangeListener { _, checked ->
                    SettingIndicator.label(this, title, checked); change(checked)
                }
            },
        )
    }

    /**
     * Name lookup order: a known target's label, then the installed app's label, then the package
     * name itself when the lookup throws, for example for an app that is not installed.
     */
    private fun appName(pkg: String) = TargetApp.forPackage(pkg)?.label ?: runCatching {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    /**
     * Draws the example form with the given draft; the context rows redraw the page through
     * refreshExample so the typed text survives.
     */
    private fun example(draft: String) {
        ui.illustratedHeading(
            ui.body,
            R.drawable.art_pen,
            uiString(R.string.ui_own_example),
            uiString(R.string.ui_write_as_you_normally_would_in_this_app),
        )
        ui.card().apply {
            // The incoming flow shows the placeholder until an app is picked; category-only mode
            // shows that label instead of an app name.
            ui.iconRow(this, R.drawable.art_chat, uiString(R.string.ui_app), if (isIncoming && !appChosen) uiString(R.string.ui_please_choose) else if (categoryOnly) uiString(R.string.ui_category_only) else appName(sampleApp)) {
                // Candidate apps: the first package of every target plus the sorted extra
                // packages, with duplicates removed in first-seen order.
                val known = (TargetApp.entries.map { it.packages.first() } + ExtraApps.packages(prefs).sorted()).distinct()
                // Position 0 is the category-only entry and position i is known[i - 1]; for
                // example sampleApp at known[2] preselects position 3, and an app not in the list
                // preselects nothing.
                optionMenu(
                    ui,
                    uiString(R.string.ui_app_for_the_example),
                    listOf(
                        MenuOption(
                            uiString(R.string.ui_category_only),
                            uiString(R.string.ui_the_habit_may_apply_to_other_apps_in_this_category),
                            R.drawable.art_book,
                        )
                    ) + known.map { pkg ->
                        MenuOption(
                            appName(pkg),
                            Personalization.category(prefs, pkg).label,
                            TargetApp.forPackage(pkg)?.icon ?: R.drawable.art_chat,
                        )
                    },
                    if (isIncoming && !appChosen) null
                    else if (categoryOnly) 0
                    else known.indexOf(sampleApp).takeIf { it >= 0 }?.plus(1),
                ) { selected ->
                    categoryOnly = selected == 0
                    // Only a real app selection changes sampleApp; category-only keeps the
                    // previous app in the background.
                    if (!categoryOnly) sampleApp = known[selected - 1]
                    appChosen = true
                    // Changing the app resets the category choice and the chat profile, since both
                    // depend on the app.
                    categoryChosen = false
                    sampleChat = null
                    // The category follows the stored category of the new app unless category-only
                    // was chosen.
                    if (!categoryOnly) sampleCategory = Personalization.category(prefs, sampleApp)
                    refreshExample()
                }
            }
            ui.iconRow(
                this,
                R.drawable.art_book,
                uiString(R.string.ui_category),
                if (isIncoming && !categoryChosen) uiString(R.string.ui_please_choose) else sampleCategory.label,
            ) {
                // The incoming flow opens the menu without a preselected category until one has
                // been chosen.
                chooseCategory(if (isIncoming && !categoryChosen) null else sampleCategory) {
                    sampleCategory = it
                    categoryChosen = true
                    sampleChat = null
                    refreshExample()
                }
            }
            // A chat profile row appears only for a specific app that has chat support, when chat
            // learning is on and, in the incoming flow, after both app and category are chosen.
            val showsChat = !categoryOnly && (!isIncoming || (appChosen && categoryChosen)) && AdaptiveStyleStore.settings(this@AdaptiveStyleActivity).learnChat && supportsChat(sampleApp)
            if (showsChat) {
                // Only chat profiles of the selected app and category are offered.
                val chats = AdaptiveStyleStore.scopes(this@AdaptiveStyleActivity)
                    .filter { it.kind == AdaptiveKind.CHAT && it.pkg == sampleApp && it.category == sampleCategory }
                val selected = chats.firstOrNull { it.chatKey == sampleChat }
                ui.iconRow(this, R.drawable.art_chat, uiString(R.string.ui_chat_profile_optional), selected?.let(::scopeName) ?: uiString(R.string.ui_no_chat_profile)) {
                    // Positions: 0 means no profile, 1 to chats.size pick a profile, chats.size +
                    // 1 creates one; with two profiles, position 3 creates. With no match, indexOf
                    // yields -1 and the preselection becomes 0.
                    optionMenu(
                        ui,
                        uiString(R.string.ui_choose_chat_profile),
                        listOf(MenuOption(uiString(R.string.ui_no_chat_profile), uiString(R.string.ui_use_only_app_and_category), R.drawable.art_book)) +
                            chats.map { MenuOption(scopeName(it), appName(sampleApp), R.drawable.art_chat) } +
                            MenuOption(uiString(R.string.ui_create_chat_profile), uiString(R.string.ui_choose_a_local_alias_for_this_person_or_group), R.drawable.ic_profile),
                        chats.indexOf(selected) + 1,
                    ) { position ->
                        if (position == chats.size + 1) {
                            // A newly created profile is selected through its chat key, then the
                            // form is redrawn with the text kept.
                            createProfile(sampleApp, sampleCategory) { sampleChat = it; refreshExample() }
                        } else { sampleChat = chats.getOrNull(position - 1)?.chatKey; refreshExample() }
                    }
                }
            }
            ui.heading(this, uiString(R.string.ui_your_text), 17)
            // The field enforces at most 2000 characters while typing; the minimum is checked on
            // Analyze.
            val field = privateField(uiString(R.string.ui_a_message_you_wrote_yourself), 2000, true)
            field.setText(draft)
            addView(field)
            // Kept so that refreshExample can carry the text over and onStop can clear it.
            sampleField = field
            ui.text(this, uiString(R.string.ui_6_to_2_000_characters_supports_statements_spacing_after_a_separat), 14)
            ui.text(this, uiString(R.string.ui_leaving_discards_the_entered_text), 14)
            // Only the incoming flow asks the user to confirm authorship of the selected text.
            if (isIncoming) {
                CheckBox(this@AdaptiveStyleActivity).apply {
                    val label = uiString(R.string.ui_i_wrote_this_text_myself)
                    isChecked = confirmedOwn
                    SettingIndicator.label(this, label, isChecked)
                    setOnCheckedChangeListener { _, checked ->
                        SettingIndicator.label(this, label, checked)
                        confirmedOwn = checked
                    }
                    addView(this)
                }
            }
            // Consent to store the example text is unchecked after every redraw and must be given
            // again.
            val consent = CheckBox(this@AdaptiveStyleActivity).apply {
                text = getString(R.string.exp_style_consent)
                isChecked = false
                addView(this)
            }
            ui.button(this, uiString(R.string.ui_analyze_example), primary = true) {
                // The length check uses trimmed text, so surrounding spaces don't count; for
                // example "  hello  " has 5 characters and is rejected.
                if (field.text.toString().trim().length !in 6..2000) { field.error = uiString(R.string.ui_the_example_needs_6_to_2_000_characters); return@button }
                // Incoming text is analyzed only after app, category and authorship are all
                // confirmed.
                if (isIncoming && (!appChosen || !categoryChosen || !confirmedOwn)) {
                    toast(uiString(R.string.ui_choose_the_app_and_category_and_confirm_that_you_wrote_the_text))
                    return@button
                }
                // Category-only examples go to the category store; all others are attributed to
                // app, category and optional chat profile. Both receive the untrimmed text.
                val learned = if (categoryOnly) AdaptiveStyleStore.manualCategoryExample(this@AdaptiveStyleActivity, sampleCategory, field.text.toString())
                    else AdaptiveStyleStore.manualExample(this@AdaptiveStyleActivity, sampleApp, sampleCategory, field.text.toString(), sampleChat)
                // The && short-circuit means saveOwnExample is never called without consent;
                // category-only examples use the CATEGORY_ONLY marker as package.
                val wording = consent.isChecked &&
                    AdaptiveStyleStore.saveOwnExample(
                        this@AdaptiveStyleActivity,
                        if (categoryOnly) AdaptiveLeaf.CATEGORY_ONLY else sampleApp,
                        sampleCategory,
                        sampleChat,
                        field.text.toString(),
                        true,
                    )
                // Success if either analysis or example saving reported a change; the field is
                // then cleared before leaving the page.
                if (learned || wording) {
                    field.text.clear()
                    toast(uiString(R.string.ui_style_features_applied))
                    if (isIncoming) finish() else show(Page.SCOPES)
                } else {
                    field.error = uiString(R.string.ui_no_new_feature_applied_use_another_example_with_a_complete_statem)
                }
            }
        }
    }

    /** Renders again with the entered text kept after the selected context changes. */
    private fun refreshExample() {
        // The field may not exist yet, in which case the draft is empty.
        val current = sampleField?.text?.toString().orEmpty()
        // The incoming flow redraws from incomingText, so the current text has to be copied there
        // first.
        if (isIncoming) incomingText = current
        render(current)
    }

    /**
     * Chat profiles are limited to packages known as targets.
     */
    private fun supportsChat(pkg: String) = TargetApp.forPackage(pkg) != null

    /**
     * Menu entries follow StyleCategory.entries order, so an ordinal preselects and a returned
     * position maps straight back to its category.
     */
    private fun chooseCategory(
        selected: StyleCategory?,
        chosen: (StyleCategory) -> Unit,
    ) {
        optionMenu(
            ui,
            uiString(R.string.ui_choose_category),
            StyleCategory.entries.map {
                MenuOption(
                    it.label,
                    when (it) {
                        StyleCategory.PRIVATE -> uiString(R.string.ui_personal_messages_to_friends_and_family)
                        StyleCategory.WORK -> uiString(R.string.ui_everyday_work_arrangements)
                        StyleCategory.EMAIL -> uiString(R.string.ui_email_correspondence)
                        StyleCategory.OTHER -> uiString(R.string.ui_other_writing_situations)
                    },
                    when (it) {
                        StyleCategory.PRIVATE -> R.drawable.art_chat
                        StyleCategory.WORK -> R.drawable.opt_business
                        StyleCategory.EMAIL -> R.drawable.art_mail
                        StyleCategory.OTHER -> R.drawable.art_book
                    },
                )
            },
            selected?.ordinal,
        ) { chosen(StyleCategory.entries[it]) }
    }

    /**
     * A chat profile without a usable alias is shown by the last six characters of its id.
     */
    private fun scopeName(item: AdaptiveScope): String = when (item.kind) {
        AdaptiveKind.CATEGORY -> item.category?.label ?: uiString(R.string.ui_category)
        AdaptiveKind.APP -> item.pkg?.let(::appName) ?: uiString(R.string.ui_app)
        AdaptiveKind.CHAT -> item.alias?.takeIf { it.isNotBlank() } ?: uiString(R.string.ui_chat_item_id_takelast_6, item.id.takeLast(6))
    }

    /**
     * Lists stored contexts in three cards in fixed order: categories, apps, then chats, each
     * sorted by display name; kinds without entries get no card.
     */
    private fun scopes() {
        ui.illustratedHeading(
            ui.body,
            R.drawable.art_book,
            uiString(R.string.ui_learning_overview),
            uiString(R.string.ui_open_a_context_to_review_or_delete_its_habits),
        )
        val scopes = AdaptiveStyleStore.scopes(this)
        if (scopes.isEmpty()) {
            ui.text(ui.card(), uiString(R.string.ui_no_learned_features_yet_start_with_an_example_you_wrote_yourself))
        }
        listOf(
            AdaptiveKind.CATEGORY to uiString(R.string.ui_categories),
            AdaptiveKind.APP to uiString(R.string.ui_apps),
            AdaptiveKind.CHAT to uiString(R.string.ui_people_and_chats),
        ).forEach { (kind, title) ->
            val entries = scopes.filter { it.kind == kind }.sortedBy { scopeName(it) }
            if (entries.isEmpty()) return@forEach
            ui.card().apply {
                ui.heading(this, title, 18)
                entries.forEach { scope ->
                    val detail = listOfNotNull(
                        scope.pkg?.takeIf { kind == AdaptiveKind.CHAT }?.let(::appName),
                        scope.category?.takeIf { kind != AdaptiveKind.CATEGORY }?.label,
                    ).joinToString(" · ", postfix = if (kind == AdaptiveKind.CATEGORY) "" else " · ") + observationLabel(scope.count)
                    ui.iconRow(
                        this,
                        if (kind == AdaptiveKind.CHAT) R.drawable.art_chat else R.drawable.art_book,
                        scopeName(scope),
                        detail,
                    ) {
                        // Opening a row records its id for scope() before switching pages.
                        scopeId = scope.id
                        show(Page.SCOPE)
                    }
                }
            }
        }
        // Creating a chat profile from here needs chat learning to be enabled.
        if (AdaptiveStyleStore.settings(this).learnChat) {
            ui.button(ui.body, uiString(R.string.ui_create_chat_profile)) {
                // Offers every chat-capable target except the DEMO entry.
                val installed = TargetApp.entries.filter { it != TargetApp.DEMO && supportsChat(it.packages.first()) }
                optionMenu(
                    ui,
                    uiString(R.string.ui_choose_messenger),
                    installed.map { MenuOption(it.label, uiString(R.string.ui_create_local_chat_profile), it.icon) },
                ) { index ->
                    val pkg = installed[index].packages.first()
                    // The category menu starts at the messenger's stored category; after creation
                    // the new profile is looked up by chat key and package and opened, or the
                    // overview is redrawn when it can't be found.
                    chooseCategory(Personalization.category(prefs, pkg)) { category ->
                        createProfile(pkg, category) { chatKey ->
                            AdaptiveStyleStore.scopes(this).firstOrNull { it.chatKey == chatKey && it.pkg == pkg }
                                ?.let { created -> scopeId = created.id; show(Page.SCOPE) } ?: render()
                        }
                    }
                }
            }
        }
        // The delete-all button appears only when there is something to delete.
        if (scopes.isNotEmpty()) {
            ui.button(ui.body, uiString(R.string.ui_delete_all_learning_data)) {
                confirm(
                    uiString(R.string.ui_delete_all_learning_data_558),
                    uiString(R.string.ui_removes_all_habits_contexts_and_chat_aliases_you_can_then_start_a),
                    uiString(R.string.ui_delete_everything),
                ) { AdaptiveStyleStore.clear(this); render() }
            }
        }
    }

    /**
     * Singular text for exactly one observation, the counted form otherwise, including zero.
     */
    private fun observationLabel(count: Int) = if (count == 1) {
        uiString(R.string.ui_1_observation)
    } else {
        uiString(R.string.ui_count_observations, count)
    }

    /**
     * Draws one context: own examples, each observed habit with reset, a preview button, chat
     * profile tools for chat contexts, and deletion.
     */
    private fun scope() {
        // The context may have been deleted meanwhile; the page then falls back to the overview.
        val scope = AdaptiveStyleStore.scopes(this).firstOrNull { it.id == scopeId } ?: run {
            show(Page.SCOPES); return
        }
        ui.illustratedHeading(
            ui.body,
            R.drawable.art_book,
            scopeName(scope),
            listOfNotNull(scope.category?.takeIf { scope.kind != AdaptiveKind.CATEGORY }?.label, observationLabel(scope.count)).joinToString(" · "),
        )
        ui.card().apply {
            ui.heading(this, uiString(R.string.ui_writing_habits), 18)
            ui.text(this, uiString(R.string.ui_a_habit_applies_after_at_least_five_different_contributions_for_t), 14)
            // Stored own examples are listed only when there are any, together with a button to
            // delete them.
            val examples = AdaptiveStyleStore.ownExamples(this@AdaptiveStyleActivity, scope.id)
            if (examples.isNotEmpty()) {
                ui.heading(this, getString(R.string.exp_style_examples), 17)
                examples.forEach { ui.text(this, it, 14) }
                ui.button(this, getString(R.string.exp_delete_examples)) {
                    confirm(
                        getString(R.string.exp_delete_examples),
                        getString(R.string.exp_delete_examples_detail),
                        uiString(R.string.ui_delete),
                    ) {
                        AdaptiveStyleStore.deleteOwnExamples(this@AdaptiveStyleActivity, scope.id)
                        render()
                    }
                }
            }
            // Habits without observations are hidden.
            val observedEffects = scope.effects.filter { it.count > 0 }
            if (observedEffects.isEmpty()) ui.text(this, uiString(R.string.ui_no_observations_for_this_profile_yet), 14)
            observedEffects.forEach { stat ->
                ui.heading(this, stat.effect.label, 16)
                // The greeting form shows the preferred form instead of a yes/no result.
                if (stat.effect == AdaptiveEffect.GREETING_FORM) {
                    val form = stat.preferredForm?.let { uiString(R.string.ui_learned_it, it) } ?: uiString(R.string.ui_still_open)
                    ui.text(this, "$form · ${observationLabel(stat.count)}", 14)
                } else {
                    // learned is three-valued: yes, no, or still undecided when null.
                    val result = when (stat.learned) {
                        true -> uiString(R.string.ui_learned_yes)
                        false -> uiString(R.string.ui_learned_no)
                        null -> uiString(R.string.ui_still_open)
                    }
                    ui.text(this, uiString(R.string.ui_result_stat_enabledcount_of_stat_count_observations_with_this_fea, result, stat.enabledCount, stat.count), 14)
                }
                ui.button(this, uiString(R.string.ui_reset_stat_effect_label, stat.effect.label)) {
                    confirm(
                        uiString(R.string.ui_reset_habit),
                        uiString(R.string.ui_removes_observations_for_stat_effect_label_in_this_context, stat.effect.label),
                        uiString(R.string.ui_reset),
                    ) {
                        AdaptiveStyleStore.deleteEffect(this@AdaptiveStyleActivity, scope.id, stat.effect)
                        // Resetting the last habit can remove the whole context; the preview is
                        // then opened from the captured scope instead of redrawing a context that
                        // no longer exists.
                        if (AdaptiveStyleStore.scopes(this@AdaptiveStyleActivity).none { it.id == scope.id }) {
                            openPreview(scope)
                        } else render()
                    }
                }
            }
            ui.button(this, uiString(R.string.ui_try_effect)) { openPreview(scope) }
            val profileApp = scope.pkg
            val profileChat = scope.chatKey
            // The chat profile card needs a chat context with both package and chat key.
            if (scope.kind == AdaptiveKind.CHAT && profileApp != null && profileChat != null) {
                ui.card().apply {
                    ui.heading(this, uiString(R.string.ui_chat_profile), 18)
                    ui.text(this, appName(profileApp) + uiString(R.string.ui_local_identifier) + scope.id.takeLast(6), 14)
                    ui.iconRow(
                        this, 
                        R.drawable.ic_chat_memory,
                        uiString(R.string.ui_conversation_memory),
                        uiString(R.string.ui_separate_context_cache_summaries_and_core_notes),
                    ) {
                        // A memory entry for this profile is ensured before the memory screen is
                        // opened with its id.
                        val memory = ChatMemoryStore.ensure(this@AdaptiveStyleActivity, scope)
                        startActivity(
                            Intent(this@AdaptiveStyleActivity, ChatMemoryActivity::class.java)
                                .putExtra("memoryId", memory.id),
                        )
                    }
                    ui.button(this, uiString(R.string.ui_change_local_alias)) {
                        aliasDialog(uiString(R.string.ui_change_local_alias), scope.alias.orEmpty()) {
                            AdaptiveStyleStore.renameChat(this@AdaptiveStyleActivity, scope.id, it)
                            render()
                        }
                    }
                    ui.button(this, uiString(R.string.ui_use_for_the_next_dictation)) {
                        // Arms the profile for the next dictation without reading the chat's own
                        // texts.
                        scopeArm(this@AdaptiveStyleActivity, profileApp, profileChat, false)
                    }
                    // Only the WHATSAPP target offers one-time learning from visible own texts,
                    // and only after confirmation.
                    if (TargetApp.forPackage(profileApp) == TargetApp.WHATSAPP) {
                        ui.button(this, uiString(R.string.ui_learn_from_visible_own_texts_in_the_next_whatsapp_dictation)) {
                            confirm(
                                uiString(R.string.ui_analyze_your_own_whatsapp_texts_once),
                                uiString(R.string.ui_start_a_dictation_in_the_matching_chat_within_two_minutes_consier),
                                uiString(R.string.ui_select_once),
                            ) { scopeArm(this@AdaptiveStyleActivity, profileApp, profileChat, true) }
                        }
                    }
                }
            }
            ui.button(
                ui.body,
                if (scope.kind == AdaptiveKind.CHAT) uiString(R.string.ui_delete_chat_profile) else uiString(R.string.ui_delete_context),
            ) {
                confirm(
                    uiString(R.string.ui_delete_context_588),
                    uiString(R.string.ui_all_features_in_scopename_item_will_be_deleted_a_chat_profile_s_a, scopeName(scope)),
                    uiString(R.string.ui_delete),
                ) {
                    AdaptiveStyleStore.deleteScope(this@AdaptiveStyleActivity, scope.id)
                    show(Page.SCOPES)
                }
            }
        }
    }

    /**
     * On success the user is told the app name and the screen closes; if arming fails it stays
     * open with a message.
     */
    private fun scopeArm(
        activity: AdaptiveStyleActivity,
        profileApp: String,
        profileChat: String,
        learnOwn: Boolean,
    ) {
        if (ConversationChoice.arm(activity, profileApp, profileChat, learnOwn)) {
            activity.toast(
                uiString(
                    R.string.ui_selected_for_the_next_dictation_in_appname_pkg_two_minutes,
                    activity.appName(profileApp),
                ),
            )
            activity.finish()
        } else {
            activity.toast(uiString(R.string.ui_profile_currently_unavailable))
        }
    }

    /**
     * Contexts without a category can't be previewed and the call does nothing; a missing package
     * means category-only.
     */
    private fun openPreview(item: AdaptiveScope) {
        val category = item.category ?: return
        val pkg = item.pkg ?: AdaptiveLeaf.CATEGORY_ONLY
        previewLeaf = AdaptiveLeaf(pkg, category, item.chatKey)
        // Starts on example 1 when FINAL_PERIOD is learned as false, otherwise on example 0.
        previewIndex = if (item.effects.firstOrNull { it.effect == AdaptiveEffect.FINAL_PERIOD }?.learned == false) 1 else 0
        show(Page.PREVIEW)
    }

    /** Shows sample text before and after applying the learned style features. */
    private fun preview() {
        // Without a preview context, the overview is shown instead.
        val leaf = previewLeaf ?: run { show(Page.SCOPES); return }
        // Sample inputs, index-aligned with labels below; they differ in final period, blank line
        // after the greeting and sign-off.
        val examples = listOf(
            "Hallo Alex,\nich melde mich morgen",
            "Hallo Alex,\n\nich melde mich morgen.",
            "Hallo Alex,\nich melde mich morgen.\nViele Grüße",
            "Hallo Alex,\n\nich melde mich morgen.\nLG",
        )
        val labels = listOf(
            MenuOption(uiString(R.string.ui_message_without_period), uiString(R.string.ui_greeting_with_one_line_break), R.drawable.art_chat),
            MenuOption(uiString(R.string.ui_message_with_period), uiString(R.string.ui_blank_line_after_greeting), R.drawable.art_pen),
            MenuOption("Viele Grüße", uiString(R.string.ui_message_with_full_sign_off), R.drawable.art_mail),
            MenuOption("LG", uiString(R.string.ui_message_with_short_sign_off), R.drawable.art_mail),
        )
        val appLabel = if (leaf.pkg == AdaptiveLeaf.CATEGORY_ONLY) null else appName(leaf.pkg)
        ui.illustratedHeading(
            ui.body,
            R.drawable.art_pen,
            uiString(R.string.ui_try_effect),
            listOfNotNull(appLabel, leaf.category.label, if (leaf.chat != null) uiString(R.string.ui_chat_profile) else null).joinToString(" · "),
        )
        ui.card().apply {
            ui.iconRow(this, R.drawable.art_book, uiString(R.string.ui_choose_example), labels[previewIndex].title) {
                optionMenu(ui, uiString(R.string.ui_choose_example), labels, previewIndex) {
                    previewIndex = it
                    render()
                }
            }
            val input = examples[previewIndex]
            // A fixed style stored for this app counts only when an app is shown, not for
            // category-only contexts.
            val explicitApp = appLabel != null && prefs.contains(Personalization.styleKey(leaf.pkg))
            // The preview transforms fixed sample text only; the explanation text states that no
            // observation is added.
            val output = AdaptiveStyleStore.apply(this@AdaptiveStyleActivity, leaf.pkg, leaf.category, leaf.chat, input, explicitApp)
            ui.card().apply {
                ui.heading(this, uiString(R.string.ui_original), 18)
                ui.text(this, input)
                ui.heading(this, uiString(R.string.ui_with_your_style_features), 18)
                ui.text(this, output)
                // A fixed app style is explained first, then an unchanged result, then the applied
                // case.
                val explanation = when {
                    explicitApp -> uiString(R.string.ui_a_fixed_writing_style_is_selected_for_app_it_takes_priority_over, appLabel)
                    output == input -> uiString(R.string.ui_this_example_remains_unchanged_with_the_currently_available_featu)
                    else -> uiString(R.string.ui_consierge_applied_the_currently_available_features_to_this_exampl)
                }
                ui.text(this, explanation, 14)
            }
            ui.text(this, uiString(R.string.ui_the_preview_uses_example_text_it_does_not_add_a_learning_observat), 14)
        }
        ui.button(ui.body, uiString(R.string.ui_back_to_habits)) { show(Page.SCOPE) }
    }

    /**
     * Asks for an alias and creates a profile; done receives the new chat key, and a null result
     * shows an error toast.
     */
    private fun createProfile(
        pkg: String,
        category: StyleCategory,
        done: (String) -> Unit,
    ) = aliasDialog(uiString(R.string.ui_create_chat_profile), "") {
        ConversationChoice.create(this, pkg, category, it)?.let(done)
            ?: toast(uiString(R.string.ui_could_not_create_profile))
    }

    private fun aliasDialog(title: String, current: String, save: (String) -> Unit) {
        // Aliases are limited to 40 characters on a single line.
        val field = privateField(uiString(R.string.ui_local_alias), 40, false).apply { setText(current) }
        val dialog = ConsiergeDialogBuilder(this)
            .setTitle(title)
            .setMessage(uiString(R.string.ui_choose_a_local_name_for_this_person_or_group))
            .setView(
                LinearLayout(this).apply {
                    // Padding of 20 and 8 dp converted to pixels with the screen density.
                    setPadding(
                        (20 * resources.displayMetrics.density).toInt(),
                        (8 * resources.displayMetrics.density).toInt(),
                        (20 * resources.displayMetrics.density).toInt(),
                        (8 * resources.displayMetrics.density).toInt(),
                    )
                    addView(field, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                },
            )
            .setNegativeButton(uiString(R.string.ui_cancel), null)
            .setPositiveButton(uiString(R.string.ui_save), null)
            .create()
        dialog.setOnShowListener {
            // The click handler is set after showing, so an empty alias keeps the dialog open with
            // an error instead of the automatic dismiss of a builder-set button.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = field.text.toString().trim()
                if (value.isEmpty()) field.error = uiString(R.string.ui_please_enter_an_alias)
                else { dialog.dismiss(); save(value) }
            }
        }
        // The dialog has its own window, so FLAG_SECURE is set on it as well.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.show()
    }

    /**
     * Creates an input that keeps its text out of saved state, autofill, content capture and the
     * keyboard's personalized learning.
     */
    private fun privateField(
        placeholder: String,
        maxLength: Int,
        multiline: Boolean,
    ) = EditText(this).apply {
        hint = placeholder
        isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO
        // Multi-line fields get at least three lines; single-line fields are used for aliases.
        inputType = InputType.TYPE_CLASS_TEXT or if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
        isSingleLine = !multiline
        if (multiline) minLines = 3
        imeOptions = imeOptions or android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        ui.interactive(this, ConsiergeScreen.Control.FIELD)
    }

    /**
     * Runs accept only on the positive button; cancelling just closes the dialog.
     */
    private fun confirm(
        title: String,
        message: String,
        action: String,
        accept: () -> Unit,
    ) {
        ConsiergeDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(uiString(R.string.ui_cancel), null)
            .setPositiveButton(action) { _, _ -> accept() }
            .show()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
