/*
 * Builds a settings screen entirely in code; the "section" intent extra picks which topic it
 * shows, and a missing or unknown value falls through to the dictionary list. Every visible row is
 * rebuilt from the "hello" SharedPreferences by render(), which clears the body and calls one
 * section builder. Each builder opens cards with section(title) and then fills the current card
 * through note, flag, flatRow and intChoice. Nearly every tap writes a preference and then calls
 * render() or refreshEntries(), so the screen always reflects what is stored. Deeper pages
 * (phrases, reply tones) are new instances of this same activity, started with other extras.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * Shared state lives in the fields below: the current card, the expansion toggles, the search text
 * and an optional partial refresher, all read by the builders during each render pass.
 */
class PreferencesActivity : Activity() {
    /**
     * Created once in onCreate; render() and every builder draw through it.
     */
    private lateinit var ui: ConsiergeScreen
    /**
     * The root container that render() empties and refills on each pass.
     */
    private lateinit var body: LinearLayout
    /**
     * The card that the row helpers append to by default; section(title) or an explicit assignment
     * must set it before any helper runs, because it is lateinit.
     */
    private lateinit var group: LinearLayout
    /**
     * Holds two kinds of expansion toggles: profile style keys for expanded app rows, and a list
     * kind such as "words" when a long list shows all entries. Both are added or removed with the
     * same add/remove trick, and the set is not kept across activity recreation.
     */
    private val expanded = mutableSetOf<String>()
    /**
     * The current dictionary search text; it is the only state carried across configuration
     * changes, through onRetainNonConfigurationInstance.
     */
    private var vocabularyQuery = ""
    /**
     * Set only while the vocabulary page is shown, so refreshEntries can rebuild just the result
     * list instead of the whole screen.
     */
    private var refreshVocabulary: (() -> Unit)? = null

    /**
     * Opened lazily on first access with MODE_PRIVATE; every key read and written in this activity
     * lives in this one file.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("hello", MODE_PRIVATE) }
    /**
     * Converts dp to pixels, rounding to the nearest pixel for positive input: at density 2.625,
     * dp(7) gives 18.375 + 0.5 = 18.875, which truncates to 18.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density + 0.5f).toInt()

    // Bildschirmfotos sind außer in den Bereichen „bubble“ und „styles“ gesperrt.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "section" extra yields null, which is not in the set, so the default
        // dictionary page is also marked secure.
        if (section() !in setOf("bubble", "styles")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Restores the search text that onRetainNonConfigurationInstance handed over before a
        // rotation; on a fresh start nothing was retained, so the cast yields null and the query
        // starts empty.
        vocabularyQuery = lastNonConfigurationInstance as? String ?: ""
        ui = ConsiergeScreen(this)
        body = ui.body
        render()
    }

    /**
     * Reads the extra on each call, so every render pass and the secure check see the same value
     * for this instance.
     */
    private fun section() = intent.getStringExtra("section")

    override fun onResume() {
        super.onResume()
        // Rebuilds on each resume so that values changed in a nested settings page or a dialog
        // elsewhere show up on return; on first start this means a second build right after
        // onCreate's. The guard skips the rebuild if onCreate has not yet created the screen.
        if (::ui.isInitialized) render()
    }

    @Deprecated("Android non-configuration state")
    override fun onRetainNonConfigurationInstance(): Any = vocabularyQuery

    private fun refreshEntries() {
        // On the vocabulary page only the result list is rebuilt, which keeps the search field,
        // its cursor and the keyboard in place; the early return skips the full render. Every
        // other page falls through to render().
        refreshVocabulary?.let { it(); return }
        render()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the import's request code refreshes the entries. Other results are
        // ignored.
        if (requestCode == VocabularyImport.REQUEST && resultCode == RESULT_OK) refreshEntries()
    }

    // Eine Karte je Thema, mit Überschrift; die folgenden Zeilen landen darin.
    private fun section(title: String) {
        // Replacing group here is what routes the following note, flag and flatRow calls into this
        // new card.
        group = ui.card()
        ui.heading(group, title, 18)
    }

    /**
     * Adds a 14-size text to the current card, so a section must already be open.
     */
    private fun note(text: String) = ui.text(group, text, 14)

    // Gleich hohe, ruhige Auswahlzeile im Stil einer Einstellungsliste.
    private fun flatRow(label: String, value: String = "", parent: LinearLayout = group, action: () -> Unit) {
        // A 48 dp minimum height keeps each row a comfortable touch target even with short labels.
        val row = LinearLayout(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            setPadding(dp(7), dp(4), dp(7), dp(4))
            ui.interactive(this)
            // Label and value are announced as one phrase; the child views below opt out of
            // accessibility, so a screen reader focuses only the row.
            contentDescription = if (value.isEmpty()) label else "$label · $value"
            isFocusable = true
            setOnClickListener { action() }
        }
        val labelView = TextView(this).apply {
            text = label
            textSize = 16f
            setTextColor(ui.controlText(ui.ink))
            // The child texts copy the row's pressed and focused state, so their colours change
            // together with the row when it is touched.
            isDuplicateParentStateEnabled = true
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Bei großem Systemtext stehen Titel und Wert untereinander.
        val vertical = value.isNotEmpty() && resources.configuration.fontScale >= 1.35f
        val textBlock = LinearLayout(this).apply {
            isDuplicateParentStateEnabled = true
            // In the stacked layout the label spans the full width with the value below it;
            // otherwise the label takes the remaining width and the value follows on the same
            // line.
            orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(
                labelView,
                if (vertical) {
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                } else {
                    // -2 is WRAP_CONTENT; width 0 with weight 1 lets the label fill the space left
                    // beside the value.
                    LinearLayout.LayoutParams(0, -2, 1f)
                },
            )
        }
        // Rows without a value, such as action rows, get only the label and the arrow.
        if (value.isNotEmpty()) {
            textBlock.addView(TextView(this).apply {
                text = value
                textSize = 15f
                setTextColor(ui.controlText(ui.accent))
                isDuplicateParentStateEnabled = true
                importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
        }
        // The text block takes all width except the trailing 18 dp arrow and an 8 dp gap.
        row.addView(textBlock, LinearLayout.LayoutParams(0, -2, 1f).apply {
            marginEnd = dp(8)
        })
        // Jede Zeile bekommt denselben Weiter-Pfeil.
        row.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.ic_forward)
                importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(18), dp(18)),
        )
        // Defaults to the current card, but vocabulary results pass their own container so rows
        // land inside the search card's result list.
        parent.addView(row)
    }

    // Beschrifteter Schalter, der seinen Zustand direkt in die Einstellungen schreibt.
    private fun flag(label: String, key: String, default: Boolean, change: () -> Unit = {}) {
        val sw = android.widget.Switch(this).apply {
            text = label; textSize = 16f; setTextColor(ui.controlText(ui.ink))
            ui.interactive(this)
            setPadding(dp(7), dp(3), dp(7), dp(3))
            minHeight = dp(48)
            switchPadding = dp(10)
            // The switch's initial position comes from the stored value, falling back to the given
            // default when the key was never written.
            isChecked = prefs.getBoolean(key, default)
            SettingIndicator.label(this, label, isChecked)
            // The listener is attached after isChecked is set, so filling in the stored state does
            // not write it back or fire the change callback.
            setOnCheckedChangeListener { _, on ->
                SettingIndicator.label(this, label, on)
                // apply() writes asynchronously, but later reads through the same
                // SharedPreferences instance already see the new value, so a render() in the
                // change callback shows the updated state.
                prefs.edit().putBoolean(key, on).apply()
                change()
            }
        }
        group.addView(sw)
    }

    // Auswahl eines gespeicherten Index aus einer Optionsliste.
    private fun intChoice(label: String, key: String, values: List<MenuOption>, default: Int) {
        // Clamps a stale or out-of-range stored index into the list: with four options, a stored 7
        // becomes 3. An empty option list would make coerceIn throw, so callers must pass at least
        // one option.
        val index = prefs.getInt(key, default).coerceIn(values.indices)
        flatRow(label, values[index].title) {
            ui.optionMenu(label, values, index) { selected ->
                prefs.edit().putInt(key, selected).apply()
                render()
            }
        }
    }

    private fun render() {
        // Captured before the views are removed, because clearing the body resets the scroll
        // offset.
        val scrollPosition = ui.scroll.scrollY
        // Cleared on every pass; only vocabulary() sets it again, so on all other pages
        // refreshEntries does a full render.
        refreshVocabulary = null
        body.removeAllViews()
        ui.brand()
        // "snippets" and "words" take the same path as the default branch; vocabulary() tells them
        // apart itself by reading the extra again.
        when (section()) {
            "language" -> language()
            "replies" -> replies()
            "reply-tones" -> replyOptions()
            "bubble" -> bubble()
            "phrases" -> {
                // An unknown or missing "profile" extra falls back to ORIGINAL, and the stored key
                // becomes "phrases_ORIGINAL".
                val style = WritingStyle.entries.firstOrNull { it.name == intent.getStringExtra("profile") }
                    ?: WritingStyle.ORIGINAL
                ui.illustratedHeading(body, R.drawable.art_pen, style.label + uiString(R.string.ui_phrases))
                section(uiString(R.string.ui_saved_phrases))
                rules("phrases_${style.name}")
            }
            "styles" -> styles()
            "snippets", "words" -> vocabulary()
            else -> vocabulary()
        }
        ui.button(body, uiString(R.string.ui_done), true) { finish() }
        // Posted so the scroll restore runs after the rebuilt views are laid out; scrolling right
        // away would clamp against the empty content.
        ui.scroll.post { ui.scroll.scrollTo(0, scrollPosition) }
    }

    /**
     * Shows one row that opens a three-option menu; index 0 follows the system language, and
     * indices 1 and 2 are the two fixed languages passed to AppLanguage.select.
     */
    private fun language() {
        ui.illustratedHeading(
            body,
            R.drawable.art_chat,
            uiString(R.string.app_language_title),
            uiString(R.string.app_language_detail),
        )
        section(uiString(R.string.app_language_title))
        val options = listOf(
            MenuOption(
                uiString(R.string.app_language_system),
                uiString(R.string.app_language_system_detail),
                R.drawable.art_sliders,
            ),
            MenuOption("Deutsch", uiString(R.string.app_language_german_detail), R.drawable.art_book),
            MenuOption("English", uiString(R.string.app_language_english_detail), R.drawable.art_book),
        )
        // The row's value text and the menu's selected index both come from AppLanguage, not from
        // this activity's preferences.
        flatRow(uiString(R.string.app_language_title), AppLanguage.label(this)) {
            ui.optionMenu(uiString(R.string.app_language_title), options, AppLanguage.selected(this)) {
                AppLanguage.select(this, it)
            }
        }
    }

    // Vorschau der Schaltfläche in ihrer gewählten Größe, Form und Deckung.
    private fun bubble() {
        ui.illustratedHeading(
            body,
            R.drawable.art_sliders,
            uiString(R.string.ui_dictation_button),
            uiString(R.string.ui_customize_the_button_for_your_text_fields),
        )
        val preview = ui.card(ui.light)
        ui.heading(preview, uiString(R.string.ui_preview), 16)
        val field = LinearLayout(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            background = ui.shape(Color.WHITE, ui.line, 16)
            setPadding(dp(14), 0, dp(6), 0)
        }
        preview.addView(field, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
        field.addView(
            TextView(this).apply { text = uiString(R.string.ui_message); textSize = 16f; setTextColor(ui.muted) },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        // The preview reads the same keys that the choices below write, and every choice
        // re-renders, so the preview always matches the stored appearance.
        field.addView(SpeechButton(this).apply {
            shrink = prefs.getBoolean("shrink", false)
            shrinkToDot = prefs.getBoolean("shrinkToDot", false)
            symbol = prefs.getInt("symbol", 0)
            // Stored indices are clamped into the size and opacity tables, so an out-of-range
            // value still draws a valid button.
            setDiameter(Personalization.sizes[prefs.getInt("size", 1).coerceIn(Personalization.sizes.indices)])
            setOpacity(Personalization.opacities[prefs.getInt("opacity", 3).coerceIn(Personalization.opacities.indices)])
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(58), dp(58)))
        section(uiString(R.string.ui_appearance))
        intChoice(uiString(R.string.ui_symbol), "symbol", MenuOptions.symbols, 0)
        intChoice(uiString(R.string.ui_size), "size", MenuOptions.sizes, 1)
        intChoice(uiString(R.string.ui_opacity), "opacity", MenuOptions.opacities, 3)
        // The reset menu's index decides which keys are removed: choice 0 removes only "size",
        // choice 1 removes only "opacity", and choice 2 removes both plus the symbol and all
        // shrink keys. A removed key falls back to its default on the next read.
        flatRow(uiString(R.string.ui_reset_appearance)) {
            ui.optionMenu(uiString(R.string.ui_reset_appearance), listOf(
                MenuOption(
                    uiString(R.string.ui_size),
                    uiString(R.string.ui_resets_the_diameter_to_34_dp),
                    R.drawable.art_sliders,
                ),
                MenuOption(
                    uiString(R.string.ui_opacity),
                    uiString(R.string.ui_sets_opacity_to_80_percent),
                    R.drawable.opt_dot,
                ),
                MenuOption(
                    uiString(R.string.ui_entire_appearance),
                    uiString(R.string.ui_restores_the_default_microphone_size_and_opacity_and_stops_shrink),
                    R.drawable.art_mic,
                ),
            )) { choice ->
                val editor = prefs.edit()
                if (choice != 1) editor.remove("size")
                if (choice != 0) editor.remove("opacity")
                if (choice == 2) {
                    editor.remove("symbol").remove("shrink").remove("shrinkToDot").remove("shrinkInSearch")
                }
                editor.apply()
                render()
            }
        }
        // Both shrink switches re-render because the dot option and its note below exist only
        // while at least one of them is on.
        flag(uiString(R.string.ui_shrink_after_5_seconds), "shrink", false) { render() }
        flag(uiString(R.string.ui_shrink_immediately_in_search_fields), "shrinkInSearch", false) { render() }
        // The dot switch is hidden when neither shrink mode is on, but its stored value is left
        // unchanged.
        if (prefs.getBoolean("shrink", false) || prefs.getBoolean("shrinkInSearch", false))
            flag(uiString(R.string.ui_show_as_a_dot_when_shrunk), "shrinkToDot", false) { render() }
        if (prefs.getBoolean("shrink", false) || prefs.getBoolean("shrinkInSearch", false))
            note(uiString(R.string.ui_the_dot_is_10_dp_wide_the_touch_target_remains_52_dp_wide))

        section(uiString(R.string.ui_interaction))
        // These switches have no change callback because nothing else on this page depends on
        // them.
        flag(uiString(R.string.ui_hold_to_dictate), "hold", true)
        flag(uiString(R.string.ui_vibrate_when_holding_starts), "haptic", true)
        flag(uiString(R.string.ui_waveform_while_recording), "wave", true)
        note(uiString(R.string.ui_tap_to_start_or_stop_drag_immediately_to_move_the_button))
        flatRow(uiString(R.string.ui_reset_position)) {
            prefs.edit().apply {
                // Removes the keys "x1", "y1", "x2" and "y2" in a single editor commit, followed
                // by a toast.
                for (edge in listOf(1, 2)) { remove("x$edge"); remove("y$edge") }
            }.apply()
            Toast.makeText(this, uiString(R.string.ui_position_reset), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Lists category styles, per-app profiles, app allow switches and per-profile options; app
     * rows expand in place through the expanded set.
     */
    private fun styles() {
        ui.illustratedHeading(
            body,
            R.drawable.ic_profile,
            uiString(R.string.ui_writing_style_per_app),
            uiString(R.string.ui_apps_inherit_their_category_style_until_you_choose_a_custom_style),
        )
        section(uiString(R.string.ui_categories))
        // Each category's menu preselects current.ordinal, which works because styleOptions()
        // lists styles in WritingStyle.entries order, so a menu index maps straight back to a
        // style.
        StyleCategory.entries.forEach { category ->
            val current = Personalization.categoryStyle(prefs, category)
            flatRow(category.label, current.label) {
                ui.optionMenu(
                    uiString(R.string.ui_style_for_category_label, category.label),
                    styleOptions(),
                    current.ordinal,
                ) { value ->
                    prefs.edit().putString(category.key, WritingStyle.entries[value].name).apply()
                    render()
                }
            }
        }
        // Starts a chain of menus, one per category, beginning with the first.
        flatRow(uiString(R.string.ui_set_up_profiles_step_by_step)) { guide(0) }

        section(uiString(R.string.ui_app_profiles))
        // A built-in app's profile is keyed by its first package, so every other package of that
        // app is not covered by this row.
        TargetApp.entries.forEach { app ->
            val pkg = app.packages.first()
            profileRow(app.label, pkg)
        }
        // Sorted by package name, not by the label shown.
        for (pkg in ExtraApps.packages(prefs).sorted()) {
            // If the package cannot be looked up, for example because it is no longer installed,
            // getApplicationInfo throws and the raw package name is shown instead.
            val name =
                runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }
                    .getOrDefault(pkg)
            profileRow(name, pkg)
        }

        section(uiString(R.string.ui_show_dictation_button))
        flatRow(
            uiString(R.string.ui_choose_more_apps),
            uiString(R.string.ui_allow_dictation_in_additional_apps),
        ) {
            ExtraApps.showPicker(this, prefs) { render() }
        }
        // Only apps with an allow key get a switch, and each one defaults to on.
        TargetApp.entries.forEach { app ->
            app.allowKey?.let { key -> flag(uiString(R.string.ui_show_dictation_button_in_app_label, app.label), key, true) }
        }
        section(uiString(R.string.ui_signal_with_incognito_keyboard))
        flag(uiString(R.string.ui_dictate_privately_in_signal), SignalPrivacy.preference, false)
        note(uiString(R.string.ui_allows_the_dictation_button_in_the_signal_message_field_even_with))
        section(uiString(R.string.ui_spoken_formatting))
        flag(uiString(R.string.ui_dictate_lines_paragraphs_and_lists), "spokenLayout", false)
        note(uiString(R.string.ui_german_neuer_absatz_or_punkt_eins_punkt_zwei_english_new_line_new))
        section(uiString(R.string.ui_remove_filler_sounds))
        note(uiString(R.string.ui_choose_the_profiles_that_omit_h_hm_and_hm))
        // Filler removal defaults to on for every profile except ORIGINAL.
        WritingStyle.entries.forEach { style ->
            flag(style.label, "fill_${style.name}", style != WritingStyle.ORIGINAL)
        }
        section(uiString(R.string.ui_custom_phrases))
        note(uiString(R.string.ui_a_shortcut_such_as_my_greeting_can_sound_different_for_each_profi))
        // ORIGINAL has no phrase list here; each other profile opens a new instance of this
        // activity on the phrases page for that profile.
        WritingStyle.entries.filterNot { it == WritingStyle.ORIGINAL }.forEach { style ->
            flatRow("${style.label}${uiString(R.string.ui_phrases)}") {
                startActivity(Intent(this, PreferencesActivity::class.java)
                    .putExtra("section", "phrases")
                    .putExtra("profile", style.name))
            }
        }
    }

    /**
     * Collects reply-suggestion settings; the per-app variant rows open the reply-tones page
     * through openReplyOptions.
     */
    private fun replies() {
        ui.illustratedHeading(
            body,
            R.drawable.art_chat,
            uiString(R.string.ui_reply_suggestions),
            uiString(R.string.ui_compose_a_reply_to_a_visible_message_in_whatsapp_telegram_and_sig),
        )
        section(uiString(R.string.ui_reply_button))
        // Re-renders so the one-time hide row below disappears once any value has been stored.
        flag(uiString(R.string.ui_enable_reply_suggestions_322), "replyEnabled", false) { render() }
        // Nur solange noch keine Wahl gespeichert ist.
        if (!prefs.contains("replyEnabled")) {
            flatRow(uiString(R.string.ui_hide_reply_arrow_in_chats)) {
                // Stores false, which the switch already showed by default, but it makes the key
                // exist, so the row is not offered again.
                prefs.edit().putBoolean("replyEnabled", false).apply()
                render()
            }
        }
        note(uiString(R.string.ui_tap_or_hold_the_round_reply_arrow_next_to_the_dictation_button_in))
        note(uiString(R.string.ui_review_the_draft_in_the_preview_insert_rechecks_the_message_and_p))
        section(uiString(R.string.ui_reply_variants))
        flatRow(
            uiString(R.string.ui_reply_tones_and_goals),
            uiString(R.string.ui_global_defaults),
        ) { openReplyOptions(null) }
        // Only apps with a reply key get a variant row, and each one is keyed by its first
        // package.
        TargetApp.entries.filter { it.replyKey != null }.forEach { app ->
            val pkg = app.packages.first()
            // The row shows whether this app overrides the global tone and goal selection.
            val override = prefs.getBoolean(ReplyPreferences.overrideKey(pkg), false)
            flatRow(
                uiString(R.string.ui_variants_in_app_label, app.label),
                if (override) uiString(R.string.ui_custom_selection) else uiString(R.string.ui_global_defaults),
            ) { openReplyOptions(pkg) }
        }
        section(uiString(R.string.ui_conversation_context))
        // The stored count is mapped to a menu position through TargetApp.counts, so countOptions
        // must list its entries in the same order and number as that list.
        val currentCount = TargetApp.replyCount(prefs)
        val countOptions = listOf(
            MenuOption(
                uiString(R.string.ui_one_message),
                uiString(R.string.ui_uses_the_last_visible_incoming_message),
                R.drawable.art_pen,
            ),
            MenuOption(
                uiString(R.string.ui_three_messages),
                uiString(R.string.ui_includes_up_to_two_previous_visible_messages),
                R.drawable.art_chat,
            ),
            MenuOption(
                uiString(R.string.ui_five_messages),
                uiString(R.string.ui_includes_up_to_four_previous_visible_messages),
                R.drawable.art_book,
            ),
        )
        val countIndex = TargetApp.counts.indexOf(currentCount)
        flatRow(
            uiString(R.string.ui_use_visible_messages),
            countOptions[countIndex].title,
        ) {
            // The chosen index is turned back into a message count before it is stored, so
            // "replyCount" holds a count, not an index.
            ui.optionMenu(uiString(R.string.ui_conversation_context), countOptions, countIndex) { value ->
                prefs.edit().putInt("replyCount", TargetApp.counts[value]).apply()
                render()
            }
        }
        section(uiString(R.string.ui_reply_button_per_app))
        // Per-app reply switches default to on, like the allow switches.
        TargetApp.entries.forEach { app -> app.replyKey?.let { key -> flag(uiString(R.string.ui_show_in_1_s, app.label), key, true) } }
        note(uiString(R.string.ui_the_dictation_button_must_be_enabled_for_each_app_you_can_still_d))

        section(uiString(R.string.ui_conversation_memory_and_responder))
        ui.iconRow(
            group,
            R.drawable.ic_chat_memory,
            uiString(R.string.ui_open_conversation_memory),
            uiString(R.string.ui_explicitly_allow_and_delete_chat_context_summaries_and_core_notes),
        ) { startActivity(Intent(this, ChatMemoryActivity::class.java)) }

        section(uiString(R.string.ui_reply_using_selected_text))
        note(uiString(R.string.ui_select_text_in_another_app_and_choose_reply_with_consierge_in_the))
        section(uiString(R.string.ui_try_it))
        note(uiString(R.string.ui_enable_reply_suggestions_and_dictation_try_the_flow_with_example))
        ui.iconRow(
            group,
            R.drawable.art_chat,
            uiString(R.string.ui_open_demo_chat),
            uiString(R.string.ui_test_with_example_messages),
        ) { startActivity(Intent(this, ReplyDemoActivity::class.java)) }
    }

    /**
     * A null package omits the "replyApp" extra, which makes the new page edit the global
     * defaults.
     */
    private fun openReplyOptions(pkg: String?) {
        startActivity(Intent(this, PreferencesActivity::class.java)
            .putExtra("section", "reply-tones")
            .apply { pkg?.let { putExtra("replyApp", it) } })
    }

    /**
     * Edits the global reply tones and goals, or one app's override of them; every change
     * re-renders from preferences.
     */
    private fun replyOptions() {
        val requestedPackage = intent.getStringExtra("replyApp")
        // A package counts only if TargetApp knows it and it has a reply key; any other value
        // silently falls back to the global page.
        val pkg = requestedPackage?.takeIf { TargetApp.forPackage(it)?.replyKey != null }
        val subtitle = if (pkg == null) {
            uiString(R.string.ui_defaults_for_all_supported_chats)
        } else {
            uiString(R.string.ui_selection_for_targetapp_forpackage_it_label, TargetApp.forPackage(pkg)?.label)
        }
        ui.illustratedHeading(
            body,
            R.drawable.art_sliders,
            uiString(R.string.ui_reply_variants),
            subtitle,
        )
        // On an app page the override switch comes first; while it is off, the page ends early
        // with a link to the global defaults, and no tone or goal rows are built.
        if (pkg != null) {
            section(uiString(R.string.ui_scope))
            val key = ReplyPreferences.overrideKey(pkg)
            flag(uiString(R.string.ui_custom_variants_for_this_app), key, false) { render() }
            if (!prefs.getBoolean(key, false)) {
                note(uiString(R.string.ui_this_app_uses_the_global_selection_enable_custom_variants_to_adju))
                flatRow(uiString(R.string.ui_open_global_defaults)) { openReplyOptions(null) }
                return
            }
        }

        section(uiString(R.string.ui_available_reply_tones))
        // Computed once per render; the toggle handlers below use this snapshot, which render()
        // refreshes after every change.
        val enabled = ReplyPreferences.tones(prefs, pkg)
        // A change is refused only when it would turn off the last enabled tone. With enabled =
        // [A], unchecking A fails all three tests, so only the toast is shown.
        ReplyTone.entries.forEach { tone ->
            replyOption(tone.option, enabled.contains(tone)) { checked ->
                if (checked || enabled.size > 1 || !enabled.contains(tone)) {
                    // Stored per package, or globally when pkg is null, through the key
                    // ReplyPreferences builds.
                    prefs.edit().putBoolean(ReplyPreferences.toneKey(pkg, tone), checked).apply()
                } else {
                    Toast.makeText(
                        this,
                        uiString(R.string.ui_at_least_one_reply_tone_must_stay_active),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                // Runs in both branches; after a refused change the switch is rebuilt from the
                // unchanged preferences, which flips it back on.
                render()
            }
        }
        section(uiString(R.string.ui_default_tone))
        // The default-tone menu offers only enabled tones and stores the tone's name, not its
        // index.
        val defaultTone = ReplyPreferences.defaultTone(prefs, pkg)
        flatRow(uiString(R.string.ui_use_on_a_short_tap), defaultTone.label) {
            ui.optionMenu(
                uiString(R.string.ui_default_tone),
                enabled.map { it.option },
                enabled.indexOf(defaultTone),
            ) { value ->
                prefs.edit().putString(ReplyPreferences.defaultKey(pkg), enabled[value].name).apply()
                render()
            }
        }
        section(uiString(R.string.ui_available_reply_goals))
        val enabledGoals = ReplyPreferences.goals(prefs, pkg)
        // Pairs each goal value with its menu option by position; zip stops at the shorter list,
        // so any unmatched extra entries are not shown.
        ReplyChoices.values.zip(ReplyChoices.options).forEach { (value, option) ->
            replyOption(option, enabledGoals.any { it.first == value }) { checked ->
                if (checked || enabledGoals.size > 1 || enabledGoals.none { it.first == value }) {
                    prefs.edit().putBoolean(ReplyPreferences.goalKey(pkg, value), checked).apply()
                    render()
                } else {
                    Toast.makeText(
                        this,
                        uiString(R.string.ui_at_least_one_reply_goal_must_stay_active),
                        Toast.LENGTH_SHORT,
                    ).show()
                    // Re-rendering after the refusal restores the switch to its stored,
                    // still-enabled state.
                    render()
                }
            }
        }
    }

    // Schalterzeile mit Symbol und Erklärung für eine Antwortoption.
    private fun replyOption(option: MenuOption, checked: Boolean, onChange: (Boolean) -> Unit) {
        // Vertical stack: icon and switch on top, the option's description underneath.
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        val header = LinearLayout(this).apply { gravity = android.view.Gravity.CENTER_VERTICAL }
        header.addView(
            ImageView(this).apply {
                setControlArt(option.icon)
                importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(28), dp(28)),
        )
        // The switch fills the width left after the 28 dp icon and its 12 dp margin.
        header.addView(Switch(this).apply {
            textSize = 16f
            minHeight = dp(48)
            setTextColor(ui.ink)
            switchPadding = dp(8)
            isChecked = checked
            SettingIndicator.label(this, option.title, checked)
            // Title and description are read together, so the description text below needs no
            // separate focus.
            contentDescription = "${option.title}. ${option.description}"
            setOnCheckedChangeListener { _, on -> onChange(on) }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply {
            marginStart = dp(12)
        })
        row.addView(header)
        ui.text(row, option.description, 14, ui.muted)
        group.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) })
    }

    /**
     * Replaces each style option's description with a live example in that style. Option i is
     * paired with WritingStyle.entries[i], so MenuOptions.styles must follow the same order and
     * may not be longer.
     */
    private fun styleOptions() = MenuOptions.styles.mapIndexed { index, option ->
        option.copy(description = StyleExample.preview(prefs, WritingStyle.entries[index]))
    }

    /**
     * Adds one app row that toggles open; when open, it also shows category and style menus plus a
     * preview.
     */
    private fun profileRow(name: String, pkg: String) {
        val key = Personalization.styleKey(pkg)
        val currentCategory = Personalization.category(prefs, pkg)
        // An app is customized only while its own style key exists; without it the app inherits
        // its category's style.
        val customized = prefs.contains(key)
        // The style that applies right now, read through the same key, and used for both the row
        // text and the preview.
        val effective = Personalization.style(prefs, key)
        val rowLabel = if (customized) uiString(R.string.ui_custom_style_current_label, effective.label) else "${currentCategory.label} · ${effective.label}"
        flatRow(name, rowLabel) {
            // add() returns false when the key is already present, so one tap opens the row and
            // the next closes it.
            if (!expanded.add(key)) expanded.remove(key)
            render()
        }
        // A closed row stops here and shows only its summary line.
        if (!expanded.contains(key)) return
        flatRow(uiString(R.string.ui_category_for_name, name), currentCategory.label) {
            ui.optionMenu(
                uiString(R.string.ui_category_for_name, name),
                StyleCategory.entries.map { category ->
                    MenuOption(
                        category.label,
                        Personalization.categoryStyle(prefs, category).label,
                        R.drawable.ic_profile,
                    )
                },
                currentCategory.ordinal,
            ) { value ->
                Personalization.setCategory(prefs, pkg, StyleCategory.entries[value])
                render()
            }
        }
        flatRow(
            uiString(R.string.ui_style_for_name, name),
            if (customized) effective.label else uiString(R.string.ui_inherit_from_category),
        ) {
            // "Inherit" is prepended at index 0, so every style sits one position later than its
            // ordinal.
            val options = listOf(
                MenuOption(
                    uiString(R.string.ui_inherit_from_category),
                    "${currentCategory.label} · ${Personalization.categoryStyle(prefs, currentCategory).label}",
                    R.drawable.opt_original,
                )
            ) + styleOptions()
            // Preselects index 0 when inheriting; otherwise ordinal + 1, so a style with ordinal 2
            // is shown at index 3.
            ui.optionMenu(
                uiString(R.string.ui_style_for_name, name),
                options,
                if (customized) effective.ordinal + 1 else 0,
            ) { value ->
                if (value == 0) {
                    // Removing the key makes the app follow its category again.
                    prefs.edit().remove(key).apply()
                } else {
                    // Undoes the offset: menu index 3 stores WritingStyle.entries[2].
                    prefs.edit().putString(key, WritingStyle.entries[value - 1].name).apply()
                }
                render()
            }
        }
        // The preview uses the effective style, whether custom or inherited.
        note(StyleExample.preview(prefs, effective))
    }

    /**
     * Opens the menu for category index; each saved choice opens the next category's menu, and the
     * last one re-renders the page. Starting above lastIndex would throw.
     */
    private fun guide(index: Int) {
        val category = StyleCategory.entries[index]
        ui.optionMenu(
            uiString(R.string.ui_how_do_you_write_in_category_label, category.label),
            styleOptions(),
            Personalization.categoryStyle(prefs, category).ordinal,
            if (index == StyleCategory.entries.lastIndex) uiString(R.string.ui_done) else uiString(R.string.ui_next),
        ) { value ->
            prefs.edit().putString(category.key, WritingStyle.entries[value].name).apply()
            // Recursion happens only inside the selection callback, so one menu is open at a time.
            if (index < StyleCategory.entries.lastIndex) guide(index + 1) else render()
        }
    }

    /**
     * Builds the searchable word or snippet list, its add and import rows and, for words only, the
     * correction-learning options.
     */
    private fun vocabulary() {
        // Any section other than "snippets", including the default, edits "words".
        val kind = if (section() == "snippets") "snippets" else "words"
        val snippetsSection = kind == "snippets"
        ui.illustratedHeading(
            body,
            if (snippetsSection) R.drawable.ic_snippets else R.drawable.art_book,
            if (snippetsSection) uiString(R.string.ui_text_snippets) else uiString(R.string.ui_dictionary),
            if (snippetsSection) uiString(R.string.ui_a_spoken_shortcut_inserts_your_saved_text)
            else uiString(R.string.ui_choose_how_consierge_spells_names_and_technical_terms),
        )
        // Die Suche ersetzt keine der vollständigen Verwaltungswerkzeuge; sie hält große Listen bedienbar.
        val searchCard = ui.card()
        val searchTitle = ui.heading(
            searchCard,
            if (snippetsSection) uiString(R.string.ui_search_text_snippets)
            else uiString(R.string.ui_search_words),
            18,
        )
        // Platform suggestions, personalised keyboard learning and autofill are all turned off for
        // the search field.
        val search = EditText(this).apply {
            id = View.generateViewId()
            // The framework does not restore this field's text; vocabularyQuery and the retained
            // instance do that instead.
            isSaveEnabled = false
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or EditorInfo.IME_ACTION_SEARCH
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            hint = if (snippetsSection) uiString(R.string.ui_shortcut_or_text) else uiString(R.string.ui_variant_or_spelling)
        }
        ui.interactive(search, ConsiergeScreen.Control.FIELD)
        // Set before the text watcher is added, so restoring the query does not trigger an extra
        // refresh.
        search.setText(vocabularyQuery)
        // Puts the cursor after the restored text.
        search.setSelection(search.length())
        // Links the heading to the field so accessibility services announce it as the field's
        // label.
        searchTitle.labelFor = search.id
        searchCard.addView(search)
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        searchCard.addView(results)
        // Rebuilds only the result list: it filters by the normalised query, sorts by heard text
        // case-insensitively, and shows everything when a query exists, the list is expanded or
        // there are at most five matches. Otherwise only the first three are shown. With eight
        // entries and no query, three rows are shown, followed by a "show all 8" row.
        val refreshResults = {
            results.removeAllViews()
            val query = VocabularySearch.key(vocabularyQuery)
            val matches = Personalization.read(prefs, kind).filter { VocabularySearch.matches(it, query) }
            val sorted = matches.sortedBy { it.heard.lowercase() }
            val visible = if (query.isNotEmpty() || expanded.contains(kind) || sorted.size <= 5) sorted else sorted.take(3)
            visible.forEach { rule ->
                val label = rule.heard + if (rule.heard == rule.written) "" else "  →  ${rule.written.take(65)}"
                // Labels show the written form, cut to 65 characters, only when it differs from
                // the heard form.
                flatRow(label, parent = results) { edit(kind, rule) }
            }
            if (sorted.isEmpty()) ui.text(
                results,
                when {
                    // With a query the empty message says no match; without one it says the list
                    // itself is empty.
                    query.isNotEmpty() -> uiString(R.string.ui_no_matching_entries)
                    snippetsSection -> uiString(R.string.ui_no_text_snippets_yet)
                    else -> uiString(R.string.ui_no_words_yet)
                },
                15,
            )
            if (query.isEmpty() && sorted.size > 5) {
                // The show-all toggle appears only without a query, since a query already shows
                // every match.
                flatRow(
                    if (expanded.contains(kind)) uiString(R.string.ui_show_less)
                    else uiString(R.string.ui_show_all_entries_size_entries, sorted.size),
                    parent = results,
                ) {
                    // refreshEntries goes through refreshVocabulary here, so only the list redraws
                    // and the search field stays focused.
                    if (!expanded.remove(kind)) expanded.add(kind)
                    refreshEntries()
                }
            }
        }
        // Registered so that edits, deletes and successful imports reached through refreshEntries
        // rebuild just this list.
        refreshVocabulary = refreshResults
        // Each keystroke updates the shared query first, because refreshResults reads
        // vocabularyQuery, not the field.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                vocabularyQuery = text?.toString().orEmpty()
                refreshResults()
            }
            override fun afterTextChanged(editable: Editable?) = Unit
        })
        // First fill of the list, since setText ran before the watcher existed.
        refreshResults()
        // Makes the following add, import and switch rows land inside the search card.
        group = searchCard
        flatRow(if (snippetsSection) uiString(R.string.ui_add_text_snippet) else uiString(R.string.ui_add_word)) { edit(kind) }
        flatRow(uiString(R.string.ui_import_list)) { VocabularyImport.open(this, kind) }
        // The snippet page ends after its one extra switch; the learning section exists only for
        // words.
        if (snippetsSection) {
            flag(uiString(R.string.ui_use_text_snippets_within_dictation_too), "inlineSnippets", false)
            return
        }
        section(uiString(R.string.ui_learn_from_corrections))
        // Personalization.forget() runs on every change of this switch, whether it turns on or
        // off, before the page re-renders.
        flag(uiString(R.string.ui_remember_the_last_own_dictation_for_correction), "learning", false) {
            Personalization.forget(); render()
        }
        // The explanation and the correction row appear only while learning is on.
        if (prefs.getBoolean("learning", false)) {
            note(uiString(R.string.ui_the_last_dictation_stays_in_memory_for_three_minutes_confirmed_wo))
            flatRow(uiString(R.string.ui_correct_last_dictation)) { learn() }
        }
    }

    /**
     * Lists rules for any kind with the same three-of-many collapsing; used for the phrase pages,
     * where kind is "phrases_" plus a profile name.
     */
    private fun rules(kind: String) {
        val sorted = Personalization.read(prefs, kind).sortedBy { it.heard.lowercase() }
        // The same visibility rule as the search list, without a query: all entries when expanded
        // or when there are at most five, otherwise three.
        val visible = if (kind in expanded || sorted.size <= 5) sorted else sorted.take(3)
        visible.forEach { rule ->
            val label = rule.heard + if (rule.heard == rule.written) "" else "  →  ${rule.written.take(48)}"
            flatRow(label) { edit(kind, rule) }
        }
        // Here the toggle re-renders the whole page, because refreshVocabulary is null outside the
        // vocabulary page.
        if (sorted.size > 5) {
            flatRow(
                if (kind in expanded) uiString(R.string.ui_show_less)
                else uiString(R.string.ui_show_all_entries_size_entries, sorted.size),
            ) {
                if (!expanded.remove(kind)) expanded.add(kind)
                render()
            }
        }
        flatRow(
            when (kind) {
                "words" -> uiString(R.string.ui_add_word)
                "snippets" -> uiString(R.string.ui_add_text_snippet)
                else -> uiString(R.string.ui_add_phrase)
            },
        ) { edit(kind) }
        // Phrase kinds fall outside both names, so they get no import row.
        if (kind == "words" || kind == "snippets") flatRow(uiString(R.string.ui_import_list)) {
            VocabularyImport.open(this, kind)
        }
    }

    /**
     * A padded vertical container used as the content view of the edit and learn dialogs.
     */
    private fun box() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(4), dp(22), 0)
    }

    /**
     * Adds a labelled text field and returns it; limit caps the typed length through an input
     * filter.
     */
    private fun input(parent: LinearLayout, label: String, value: String, limit: Int, multiline: Boolean = false): EditText {
        val field = EditText(this).apply {
            id = View.generateViewId()
            isSingleLine = !multiline
            setText(value)
            isSaveEnabled = false
            // Multiline fields grow to at most six lines and start their text at the top.
            if (multiline) { maxLines = 6; gravity = Gravity.TOP }
            ui.interactive(this, ConsiergeScreen.Control.FIELD)
            // Adds the flag to the IME options already set, rather than replacing them.
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            // Replaces any earlier filters, so the length cap is this field's only filter.
            filters = arrayOf(InputFilter.LengthFilter(limit))
        }
        parent.addView(TextView(this).apply { text = label; labelFor = field.id })
        parent.addView(field, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6); bottomMargin = dp(12) })
        return field
    }

    /**
     * Opens an add or edit dialog; existing marks the entry being edited, which adds a delete
     * button, while prefill only fills in the fields for a new entry.
     */
    private fun edit(kind: String, existing: WordRule? = null, prefill: WordRule? = null) {
        // Whichever is given fills the fields; a prefill is still saved as a new entry.
        val initial = existing ?: prefill
        val snippetsSection = kind == "snippets"
        val container = box()
        // Snippet text may be up to 2000 characters across several lines; word spellings are
        // single-line and capped at 100.
        val writtenField = input(
            container,
            if (snippetsSection) uiString(R.string.ui_text_to_insert) else uiString(R.string.ui_desired_spelling),
            initial?.written ?: "",
            if (snippetsSection) 2000 else 100,
            multiline = snippetsSection,
        )
        val heardField = input(
            container,
            if (snippetsSection) uiString(R.string.ui_spoken_shortcut) else uiString(R.string.ui_recognized_variant_optional),
            initial?.heard ?: "",
            100,
        )
        // The save button is given no handler here and gets its listener after show(), so
        // validation errors can keep the dialog open, since it is dismissed only on success.
        val dialog = ConsiergeDialogBuilder(this)
            .setTitle(if (snippetsSection) uiString(R.string.ui_text_snippet) else uiString(R.string.ui_dictionary_entry))
            .setView(container)
            .setPositiveButton(uiString(R.string.ui_save), null)
            .setNegativeButton(uiString(R.string.ui_cancel), null)
            .apply {
                // Delete saves the list without this entry and refreshes, without asking for
                // confirmation.
                if (existing != null) setNeutralButton(uiString(R.string.ui_delete)) { _, _ ->
                    Personalization.save(prefs, kind, Personalization.read(prefs, kind) - existing); refreshEntries()
                }
            }.show()
        // Runs the checks in order and shows the first error on its field; only a fully valid
        // entry is saved.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val written = writtenField.text.toString().trim()
            // For words an empty heard field falls back to the written form, so "Name" alone
            // stores Name → Name; snippets have no fallback and need a shortcut.
            val heard = heardField.text.toString().trim().ifEmpty { if (snippetsSection) "" else written }
            // A fresh copy is read on each click, so earlier failed attempts leave no trace in the
            // list.
            val values = Personalization.read(prefs, kind).toMutableList()
            when {
                written.isEmpty() -> writtenField.error = uiString(R.string.ui_please_enter_text)
                heard.isEmpty() -> heardField.error = uiString(R.string.ui_please_enter_a_shortcut)
                else -> {
                    // Taking the edited entry out first lets it keep its own heard text without
                    // counting as a duplicate.
                    existing?.let(values::remove)
                    // Words and snippets check each other for clashes; phrase kinds have no
                    // partner list and check only themselves.
                    val otherKind = when (kind) { "words" -> "snippets"; "snippets" -> "words"; else -> null }
                    when {
                        // Heard texts compare case-insensitively, so "Anna" clashes with "anna".
                        values.any { it.heard.equals(heard, true) } -> heardField.error = uiString(R.string.ui_variant_already_exists)
                        // The partner list is read fresh from preferences and checked
                        // case-insensitively as well.
                        otherKind != null && Personalization.read(prefs, otherKind).any { it.heard.equals(heard, true) } ->
                            heardField.error = uiString(R.string.ui_shortcut_already_exists_in_the_other_list)
                        // Checked after removing the edited entry, so editing inside a full list
                        // of 250 still works, since it leaves 249, while adding a 251st entry is
                        // refused.
                        values.size >= 250 -> heardField.error = uiString(R.string.ui_maximum_250_entries)
                        else -> {
                            // The new or changed rule is appended; display order comes from
                            // sorting, not from storage order.
                            values.add(WordRule(heard, written))
                            Personalization.save(prefs, kind, values)
                            dialog.dismiss()
                            refreshEntries()
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the last remembered dictation into a word pair: the user edits the text, the
     * difference becomes a rule, and the normal word dialog opens prefilled with it.
     */
    private fun learn() {
        // Without a remembered dictation the function only shows a hint and opens nothing.
        val heard = Personalization.last() ?: run {
            Toast.makeText(this, uiString(R.string.ui_dictate_briefly_first_then_correct_here), Toast.LENGTH_LONG).show()
            return
        }
        val container = box()
        // Prefilled with the dictated text; the 4000-character cap is much larger than the word
        // dialog's own limits.
        val field = input(container, uiString(R.string.ui_correct_a_word_or_short_phrase), heard, 4000, multiline = true)
        val dialog = ConsiergeDialogBuilder(this).setTitle(uiString(R.string.ui_learn_correction)).setView(container).setPositiveButton(uiString(R.string.ui_check_word_pair), null)
            .setNegativeButton(uiString(R.string.ui_cancel), null).show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // A null result means the edit could not be reduced to one short word pair; the dialog
            // stays open with an error.
            val rule = WritingRules.difference(heard, field.text.toString())
            if (rule == null) field.error = uiString(R.string.ui_please_enter_a_single_short_word_correction)
            else {
                dialog.dismiss()
                // Passed as prefill, not existing, so saving adds a new dictionary entry and no
                // delete button appears.
                edit("words", prefill = rule)
            }
        }
    }
}
