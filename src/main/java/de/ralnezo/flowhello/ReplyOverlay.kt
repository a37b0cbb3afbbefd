/*
 * Manages two accessibility-overlay windows through the WindowManager: a square trigger button
 * placed next to an anchor, and one movable panel that holds a card, draft list, change review,
 * profile list, goal list or tone list. The trigger view lives in button and its layout in
 * triggerParams, so repeated trigger calls move the same window and hideButton clears both. Each
 * panel builder calls closeCard first and ends in showPanel. showPanel measures the content, puts
 * it under a drag handle inside a scroll view, places it above keyboardTop and stores the live
 * root in panel. The last dragged position stays in panelPosition and is reused by later panels.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Floating overlay for reply suggestions: the trigger button next to the
 * anchor and the movable options panel above the keyboard.
 */
internal class ReplyOverlay(
    service: Context,
    private val wm: WindowManager,
    private val appearance: (SpeechButton) -> Unit,
    private val stylePicker: Boolean = false
) {
    /**
     * Wraps the service in AppTheme so every view built here picks up that theme, and dp() reads
     * this context's display density.
     */
    private val context: ContextThemeWrapper = ContextThemeWrapper(service, R.style.AppTheme)
    /**
     * The trigger view currently added to the window manager, or null while hidden; trigger only
     * creates a new view when this is null.
     */
    private var button: SpeechButton? = null
    /**
     * Root of the panel window currently added; closeCard removes it and sets this to null.
     */
    private var panel: View? = null
    /**
     * Top-left of the panel as last dragged, written only by the drag callback; closeCard and
     * hideButton leave it alone, so every later panel opens where the user last put one.
     */
    private var panelPosition: Point? = null
    /**
     * Layout of the trigger window, kept so later trigger calls can compare and move the same
     * window instead of adding a new one.
     */
    private var triggerParams: WindowManager.LayoutParams? = null
    private val navy = Color.rgb(0, 55, 112)

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 48 at density 2.75 gives
     * 132 + 0.5 = 132.5, which truncates to 132.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Returns a new drawable on every call, so callers can change its color or stroke without
     * touching other views.
     */
    private fun round(color: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat(); setColor(color)
    }

    /**
     * Styled button, white on navy when primary, navy on light blue otherwise; several rows call
     * this with an empty title only to take its background.
     */
    private fun action(title: String, primary: Boolean): Button = Button(context).apply {
        text = title
        isAllCaps = false
        textSize = 15f
        setTextColor(if (primary) Color.WHITE else navy)
        minWidth = dp(48); minHeight = dp(48)
        // Dropping the state list animator removes the themed press elevation, so the flat rounded
        // background is all that changes on touch.
        stateListAnimator = null
        setPadding(dp(10), 0, dp(10), 0)
        // Clears the theme tint so it does not recolor the custom background.
        backgroundTintList = null
        // ColorStateList uses the first state set that matches, so pressed wins over hovered and
        // focused, and the empty set is the fallback; each colors array lines up index by index
        // with these states.
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_hovered),
            intArrayOf(android.R.attr.state_focused), intArrayOf())
        val colors = if (primary) intArrayOf(0xFF002655.toInt(), 0xFF07518A.toInt(), 0xFF07518A.toInt(), navy)
        else intArrayOf(0xFFC2E0F7.toInt(), 0xFFDCEFFF.toInt(), 0xFFDCEFFF.toInt(), 0xFFE8F2FB.toInt())
        // The ripple is drawn over the state-colored shape, and the white rounded shape is its
        // mask, which keeps the ripple inside the 14dp corners.
        background = RippleDrawable(ColorStateList.valueOf(0x350080BD), round(colors.last(), 14).apply { color = ColorStateList(states, colors) }, round(Color.WHITE, 14))
    }

    /**
     * Overlay window that takes no focus, so typing stays with the app below; it is not touch
     * modal, so touches outside it pass through; FLAG_SECURE keeps its content out of screenshots.
     */
    private fun params(w: Int, h: Int, name: String) = WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_SECURE,
        PixelFormat.TRANSLUCENT).apply { setFitInsetsTypes(0); layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        // With no inset fitting, cutout mode ALWAYS and top-left gravity, x and y are raw screen
        // offsets, which is why every caller adds the insets itself.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING; gravity = android.view.Gravity.TOP or android.view.Gravity.LEFT; title = name }

    /** Reapplies the appearance to the trigger button, if it is shown. */
    fun refreshAppearance() { button?.let(appearance) }

    /**
     * Shows or moves the trigger. A null placement hides it. The click and long-click listeners
     * are set only when the view is created, so activate and hold from later calls are not used
     * until hideButton clears the view. Only the label is refreshed on those calls.
     */
    fun trigger(x: Int, y: Int, anchorWidth: Int, anchorHeight: Int, keyboardTop: Int, invite: Boolean, hold: (() -> Unit)? = null, activate: () -> Unit) {
        val metrics = wm.currentWindowMetrics
        // Insets for system bars and cutout let the placement bounds keep clear of both.
        val insets = metrics.windowInsets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        // Mirror the anchor's x position in RTL layouts.
        val logicalX = if (context.resources.configuration.layoutDirection == android.util.LayoutDirection.RTL)
            // Example: a bounds width of 1080 with x 100 and anchorWidth 200 gives 1080 - 100 -
            // 200 = 780.
            metrics.bounds.width() - x - anchorWidth else x
        // Side of the square window: at least 48dp for touch, or the anchor height if that is
        // taller.
        val max = maxOf(dp(48), anchorHeight)
        // Bounds keep 4dp from each inset edge, and the bottom is whichever is higher of the
        // keyboard top and the bottom inset. Passes a 2dp spacing and the square size, and hides
        // the button when no placement comes back.
        val placed = ReplyButtonPlacement.fit(insets.left + dp(4), metrics.bounds.width() - insets.right - dp(4),
            insets.top + dp(4), minOf(keyboardTop, metrics.bounds.height() - insets.bottom) - dp(4),
            logicalX, y, anchorWidth, anchorHeight, dp(2), max) ?: return hideButton()
        // Created once, so the window title is fixed by stylePicker when the button is first
        // shown.
        val params = triggerParams ?: this.params(max, max,
            if (stylePicker) uiString(de.ralnezo.flowhello.R.string.ui_consierge_chat_style)
            else uiString(de.ralnezo.flowhello.R.string.ui_consierge_reply)
        ).also { triggerParams = it }
        // Compared before the fields are overwritten, so an unchanged position skips
        // updateViewLayout.
        val changed = params.x != placed.x || params.y != placed.y || params.width != max || params.height != max
        params.x = placed.x; params.y = placed.y; params.width = max; params.height = max
        var view = button
        if (view == null) {
            // stylePicker wins over invite, and invite wins over the plain suggest label.
            val label = if (stylePicker) uiString(de.ralnezo.flowhello.R.string.ui_choose_a_chat_style_for_the_next_dictation)
                else if (invite) uiString(de.ralnezo.flowhello.R.string.ui_set_up_reply_suggestions)
                else uiString(de.ralnezo.flowhello.R.string.ui_suggest_a_reply)
            view = SpeechButton(context, context.getDrawable(
                if (stylePicker) de.ralnezo.flowhello.R.drawable.ic_chat_style else de.ralnezo.flowhello.R.drawable.ic_reply
            )).apply {
                // The role color is set before appearance runs, and appearance runs once here and
                // again on each refreshAppearance.
                setRoleColor(if (stylePicker) Color.rgb(105, 65, 184) else Color.rgb(8, 122, 84))
                isFocusable = true; isClickable = true
                pointerIcon = android.view.PointerIcon.getSystemIcon(context, android.view.PointerIcon.TYPE_HAND)
                contentDescription = label; tooltipText = label
                setOnClickListener { activate() }
                // Returning true consumes the long press so the click listener does not also fire;
                // without hold, a long press does the same as a click.
                setOnLongClickListener { (hold ?: activate)(); true }
            }.also(appearance)
            // button is set only after addView returns, so a failed add leaves the state hidden.
            wm.addView(view, params); button = view
        } else {
            // Refresh the label, which may have changed since the button was added.
            val relabel = if (stylePicker) uiString(de.ralnezo.flowhello.R.string.ui_choose_a_chat_style_for_the_next_dictation)
                else if (invite) uiString(de.ralnezo.flowhello.R.string.ui_set_up_reply_suggestions)
                else uiString(de.ralnezo.flowhello.R.string.ui_suggest_a_reply)
            view.contentDescription = relabel; view.tooltipText = relabel
            // Only an actual move or resize triggers a relayout; a label change alone does not.
            if (changed) wm.updateViewLayout(view, params)
        }
    }

    /**
     * Builds the main card in this order: heading, message, optional source, an optional timer
     * block, the accept row, instruction and variants rows, then cancel. The accept detail line is
     * chosen by matching acceptLabel against the localized strings, so only those exact labels get
     * a specific hint. cancelLabel's default reads accept, which Kotlin allows because accept is
     * declared earlier.
     */
    fun card(
        message: String,
        heading: String,
        keyboardTop: Int,
        accept: (() -> Unit)?,
        cancel: () -> Unit,
        source: String? = null,
        acceptLabel: String = uiString(de.ralnezo.flowhello.R.string.ui_insert),
        cancelLabel: String = if (accept == null) uiString(de.ralnezo.flowhello.R.string.ui_cancel) else uiString(de.ralnezo.flowhello.R.string.ui_discard),
        loading: Boolean = false,
        instruction: (() -> Unit)? = null,
        variants: (() -> Unit)? = null
    ) {
        // Removes any open panel first, so the new one does not stack on it.
        closeCard()
        val box = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Keeps autofill services from offering fills on this panel or anything inside it.
            importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            background = round(Color.WHITE, 18).apply { setStroke(dp(1), Color.rgb(136, 173, 205)) }; setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        box.addView(TextView(context).apply {
            text = heading
            textSize = 19f; setTextColor(navy); setTypeface(typeface, Typeface.BOLD)
            isAccessibilityHeading = true
        })
        box.addView(TextView(context).apply {
            text = message
            textSize = 16f; setTextColor(Color.rgb(17, 45, 72)); setPadding(0, dp(5), 0, dp(9))
            // Polite live region, so screen readers announce the message without interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        })
        // The source box appears whenever source is non-null, even for an empty string.
        source?.let { box.addView(TextView(context).apply {
            text = it; textSize = 13f; setTextColor(Color.rgb(56, 80, 104)); setPadding(dp(8), dp(5), dp(8), dp(5))
            background = round(Color.rgb(240, 246, 251), 8)
        }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(5) }) }
        if (loading) {
            val working = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = round(Color.rgb(240, 246, 252), 12)
            }
            working.addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(navy)
                contentDescription = uiString(de.ralnezo.flowhello.R.string.ui_composing_a_reply_locally)
            }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(6)))
            working.addView(android.widget.Chronometer(context).apply {
                // The base is set while building, so the timer counts from card creation, not from
                // when it is attached.
                base = android.os.SystemClock.elapsedRealtime()
                format = uiString(de.ralnezo.flowhello.R.string.ui_working_s_elapsed)
                textSize = 14f; setTextColor(navy); setPadding(0, dp(8), 0, 0)
                setOnChronometerTickListener {
                    // Once 8000 ms have passed, every tick sets the still-working format again.
                    if (android.os.SystemClock.elapsedRealtime() - base >= 8_000)
                        format = uiString(de.ralnezo.flowhello.R.string.ui_model_is_still_working_s)
                }
                // Starts counting when attached and stops when closeCard detaches the panel, so a
                // removed card no longer ticks.
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) = start()
                    override fun onViewDetachedFromWindow(view: View) = stop()
                })
            })
            box.addView(working, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(6); bottomMargin = dp(4)
            })
        }
        // The accept row is the only primary (navy) row, and it is skipped when accept is null.
        if (accept != null) box.cardChoice(
            acceptLabel,
            when (acceptLabel) {
                uiString(de.ralnezo.flowhello.R.string.ui_insert) -> uiString(de.ralnezo.flowhello.R.string.ui_insert_into_your_text_field)
                uiString(de.ralnezo.flowhello.R.string.ui_stop_recording) -> uiString(de.ralnezo.flowhello.R.string.ui_review_spoken_instruction)
                uiString(de.ralnezo.flowhello.R.string.ui_compose_reply) -> uiString(de.ralnezo.flowhello.R.string.ui_use_your_instruction_for_the_reply)
                uiString(de.ralnezo.flowhello.R.string.ui_record_again) -> uiString(de.ralnezo.flowhello.R.string.ui_record_a_new_instruction)
                uiString(de.ralnezo.flowhello.R.string.ui_enable) -> uiString(de.ralnezo.flowhello.R.string.ui_allow_local_reply_suggestions)
                else -> uiString(de.ralnezo.flowhello.R.string.ui_open_next_step)
            },
            R.drawable.art_pen, true, accept
        )
        // Instruction and variants rows appear only when their callbacks are given.
        instruction?.let { box.cardChoice(uiString(de.ralnezo.flowhello.R.string.ui_record_instruction), uiString(de.ralnezo.flowhello.R.string.ui_for_example_decline_politely_or_flirt_back), R.drawable.art_mic, false, it) }
        variants?.let { box.cardChoice(uiString(de.ralnezo.flowhello.R.string.ui_change_reply_goal), uiString(de.ralnezo.flowhello.R.string.ui_choose_the_tone_and_intention_of_the_suggestion), R.drawable.art_sliders, false, it) }
        box.cardChoice(
            cancelLabel,
            when {
                loading -> uiString(de.ralnezo.flowhello.R.string.ui_stop_preparation)
                acceptLabel == uiString(de.ralnezo.flowhello.R.string.ui_stop_recording) -> uiString(de.ralnezo.flowhello.R.string.ui_discard_recording)
                accept != null -> uiString(de.ralnezo.flowhello.R.string.ui_close_suggestion)
                else -> uiString(de.ralnezo.flowhello.R.string.ui_return_to_conversation)
            },
            R.drawable.art_chat, false, cancel
        )
        showPanel(box, keyboardTop)
    }

    /**
     * One tappable row per choice: icon, bold label and detail. The row is the single focusable
     * element, with "label. detail" as its description, and its children are hidden from
     * accessibility so screen readers read it once.
     */
    private fun android.widget.LinearLayout.cardChoice(
        label: String,
        detail: String,
        icon: Int,
        primary: Boolean,
        onClick: () -> Unit
    ) {
        val choice = android.widget.LinearLayout(context).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            minimumHeight = dp(60)
            setPadding(dp(12), dp(9), dp(12), dp(9))
            // Each call builds a throwaway button, so every row gets its own background drawable
            // and state.
            background = action("", primary).background
            contentDescription = "$label. $detail"
            isFocusable = true
            setOnClickListener { onClick() }
        }
        choice.addView(android.widget.ImageView(context).apply {
            if (primary) {
                // A primary row always shows the reply icon tinted white and ignores the icon
                // argument.
                setImageResource(R.drawable.ic_reply)
                imageTintList = ColorStateList.valueOf(Color.WHITE)
            } else setControlArt(this, icon)
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, android.widget.LinearLayout.LayoutParams(dp(28), dp(28)))
        choice.addView(android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(TextView(context).apply {
                text = label
                textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(if (primary) Color.WHITE else navy)
            })
            addView(TextView(context).apply {
                text = detail
                textSize = 13f; setTextColor(if (primary) 0xFFE3EFFB.toInt() else 0xFF425971.toInt())
            })
        }, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(12) })
        addView(choice, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
    }

    /**
     * Lists at most the first three drafts, each followed by a button that passes that exact draft
     * to pick. An empty list shows only the heading and the discard button.
     */
    fun alternatives(keyboardTop: Int, drafts: List<String>, pick: (String) -> Unit, cancel: () -> Unit) {
        closeCard()
        val box = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = round(Color.WHITE, 18); setPadding(dp(16), dp(16), dp(16), dp(16))
            addView(TextView(context).apply { text = context.exp("Antwortvarianten · eine auswählen"); textSize = 19f; setTextColor(navy) })
        }
        drafts.take(3).forEachIndexed { index, draft -> box.addView(TextView(context).apply {
            text = draft; textSize = 16f; setTextColor(navy); setPadding(dp(8), dp(14), dp(8), dp(8))
        }); box.addView(action("${context.exp("Variante prüfen")} ${index + 1}", false).apply { setOnClickListener { pick(draft) } }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { bottomMargin = dp(12) }) }
        box.addView(action(context.exp("Verwerfen"), false).apply { setOnClickListener { cancel() } }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
        showPanel(box, keyboardTop)
    }

    /**
     * Lets the user keep or drop each change between before and after. All change indices start
     * selected, and each toggle rebuilds the preview from the selected set. accept receives the
     * preview text, so what is inserted always matches what is shown.
     */
    fun review(before: String, after: String, keyboardTop: Int, accept: (String) -> Unit, cancel: () -> Unit) {
        closeCard()
        val box = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = round(Color.WHITE, 18); setPadding(dp(16), dp(16), dp(16), dp(16))
            fun label(value: String) = TextView(context).apply {
                this.text = value; textSize = 16f; setTextColor(navy); setPadding(0, dp(8), 0, dp(8))
            }
            addView(label(context.exp("Original und Vorschlag · Änderungen prüfen")))
            addView(label(context.exp("Original: ") + before))
        }
        // selected holds every index, including unchanged pieces, which get no checkbox and so can
        // never be removed.
        val changes = TextChanges.compare(before, after); val selected = changes.indices.toMutableSet()
        val preview = TextView(context).apply { text = after; textSize = 16f; setTextColor(navy); setPadding(0, dp(8), 0, dp(8)) }
        box.addView(preview)
        changes.forEachIndexed { index, change ->
            if (change.before != change.after) box.addView(CheckBox(context).apply {
                // ∅ marks an empty side, i.e. a pure insertion or deletion.
                text = "${change.before.ifEmpty { "∅" }} → ${change.after.ifEmpty { "∅" }}"; isChecked = true
                minHeight = dp(48)
                setOnCheckedChangeListener { _, on -> if (on) selected.add(index) else selected.remove(index); preview.text = TextChanges.apply(changes, selected) }
            })
        }
        // Reads the preview at click time, after all toggles have been applied.
        box.addView(action(context.exp("Ausgewählte Änderungen einfügen"), true).apply { setOnClickListener { accept(preview.text.toString()) } }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(12) })
        box.addView(action(context.exp("Verwerfen"), false).apply { setOnClickListener { cancel() } }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(10) })
        showPanel(box, keyboardTop)
    }

    /**
     * Shows a heading with a 48dp close button, a hint that depends on whether any profiles exist,
     * one row per profile, and a final primary row that opens management.
     */
    fun profiles(keyboardTop: Int, profiles: List<AdaptiveScope>, pick: (AdaptiveScope) -> Unit, manage: () -> Unit, cancel: () -> Unit) {
        closeCard()
        val box = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = round(Color.WHITE, 20).apply { setStroke(dp(1), 0xFFBCCEE0.toInt()) }
            setPadding(dp(16), dp(12), dp(16), dp(14))
        }
        box.addView(android.widget.LinearLayout(context).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(profileLabel(uiString(de.ralnezo.flowhello.R.string.ui_choose_chat_style), 20f, true).apply { isAccessibilityHeading = true }, android.widget.LinearLayout.LayoutParams(0, -2, 1f))
            addView(action("×", false).apply {
                textSize = 24f; contentDescription = uiString(de.ralnezo.flowhello.R.string.ui_close_selection); tooltipText = contentDescription
                setOnClickListener { cancel() }
            }, android.widget.LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        box.addView(profileLabel(if (profiles.isEmpty()) uiString(de.ralnezo.flowhello.R.string.ui_create_your_first_chat_profile_in_the_learning_overview) else uiString(de.ralnezo.flowhello.R.string.ui_which_profile_fits_this_choice_applies_to_your_next_dictation), 14f, false))
        // A null alias sorts as an empty string, so unnamed profiles come first.
        profiles.sortedBy { it.alias.orEmpty() }.forEach { scope ->
            val (icon, category) = when (scope.category) {
                StyleCategory.PRIVATE -> R.drawable.art_chat to uiString(de.ralnezo.flowhello.R.string.ui_personal_for_personal_conversations)
                StyleCategory.WORK -> R.drawable.opt_business to uiString(de.ralnezo.flowhello.R.string.ui_work_for_professional_conversations)
                StyleCategory.EMAIL -> R.drawable.art_mail to uiString(de.ralnezo.flowhello.R.string.ui_email_for_your_correspondence)
                else -> R.drawable.art_book to uiString(de.ralnezo.flowhello.R.string.ui_other_for_other_writing_situations)
            }
            // Without an alias the title is the chat string plus at most six characters of
            // chatKey, e.g. a key of abcdef123 contributes abcdef.
            val title = scope.alias ?: (uiString(de.ralnezo.flowhello.R.string.ui_chat) + scope.chatKey.orEmpty().take(6))
            box.profileOption(title, category, icon, false) { pick(scope) }
        }
        // The manage row is always added, so even an empty list offers a way forward.
        box.profileOption(uiString(de.ralnezo.flowhello.R.string.ui_open_learning_overview), uiString(de.ralnezo.flowhello.R.string.ui_create_and_manage_chat_profiles), R.drawable.art_sliders, true, manage)
        showPanel(box, keyboardTop)
    }

    /**
     * Headings are navy and bold; other text is a muted slate color.
     */
    private fun profileLabel(text: String, size: Float, heading: Boolean): TextView = TextView(context).apply {
        this.text = text
        textSize = size; setTextColor(if (heading) navy else Color.rgb(66, 89, 113))
        if (heading) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Like cardChoice, but with its own lighter ripple and stroke. The primary flag only switches
     * the resting fill to white and widens the top margin from 8dp to 14dp.
     */
    private fun android.widget.LinearLayout.profileOption(
        label: String,
        detail: String,
        icon: Int,
        primary: Boolean,
        action: () -> Unit
    ) {
        val choice = android.widget.LinearLayout(context).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            minimumHeight = dp(58); setPadding(dp(12), dp(8), dp(12), dp(8))
            background = round(Color.WHITE, 14).apply {
                // Same first-match state order as in action: pressed, hovered, focused, then the
                // resting fill.
                color = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_hovered), intArrayOf(android.R.attr.state_focused), intArrayOf()),
                    intArrayOf(0xFFCCDEF1.toInt(), 0xFFE0EDF9.toInt(), 0xFFE0EDF9.toInt(), if (primary) Color.WHITE else 0xFFF0F6FC.toInt()))
                setStroke(dp(1), 0xFFC5D7E8.toInt())
            }.let { RippleDrawable(ColorStateList.valueOf(0x24005290), it, round(Color.WHITE, 14)) }
            contentDescription = "$label. $detail"
            isFocusable = true
            setOnClickListener { action() }
        }
        choice.addView(android.widget.ImageView(context).apply {
            setControlArt(this, icon)
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, android.widget.LinearLayout.LayoutParams(dp(32), dp(32)))
        choice.addView(android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(profileLabel(label, 16f, true))
            addView(profileLabel(detail, 14f, false))
        }, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(12) })
        addView(choice, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = if (primary) dp(14) else dp(8) })
    }

    /**
     * Goal picker. By default it zips ReplyChoices.values with options, which stops at the shorter
     * list. The tone button appears only when changeTone is given, and toneLabel, possibly null,
     * goes into its string as a format argument.
     */
    fun goals(
        keyboardTop: Int,
        pick: (ReplyIntent) -> Unit,
        back: () -> Unit,
        offered: List<Pair<ReplyIntent, MenuOption>> = ReplyChoices.values.zip(ReplyChoices.options),
        toneLabel: String? = null,
        changeTone: (() -> Unit)? = null
    ) {
        closeCard()
        val box = android.widget.LinearLayout(context).apply { orientation = android.widget.LinearLayout.VERTICAL; background = round(Color.WHITE, 18).apply { setStroke(dp(1), Color.rgb(136, 173, 205)) }; setPadding(dp(16), dp(14), dp(16), dp(14)) }
        box.addView(TextView(context).apply { text = uiString(de.ralnezo.flowhello.R.string.ui_how_would_you_like_to_reply); textSize = 18f; setTextColor(navy); isAccessibilityHeading = true; setPadding(dp(8), dp(6), dp(8), dp(6)) })
        if (changeTone != null) box.addView(action(uiString(de.ralnezo.flowhello.R.string.ui_tone_tonelabel_nchoose_the_mood_of_the_suggestion, toneLabel), false).apply {
            minimumHeight = dp(64); setOnClickListener { changeTone() }
        }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        // Each row is one focusable item whose description joins title and description; children
        // are hidden from accessibility.
        offered.forEach { (intent, option) -> val row = android.widget.LinearLayout(context).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL; background = action("", false).background
            minimumHeight = dp(52); setPadding(dp(9), dp(6), dp(9), dp(6))
            contentDescription = "${option.title}. ${option.description}"
            isFocusable = true; setOnClickListener { pick(intent) }
        }
            row.addView(android.widget.ImageView(context).apply { setControlArt(this, option.icon); importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO }, android.widget.LinearLayout.LayoutParams(dp(28), dp(28)))
            row.addView(android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                addView(TextView(context).apply { text = option.title; textSize = 16f; setTextColor(navy) })
                addView(TextView(context).apply { text = option.description; textSize = 14f; setTextColor(Color.rgb(67, 85, 103)) })
            }, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(10) })
            box.addView(row, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        // Back is always offered so the user can leave without picking.
        box.addView(action(uiString(de.ralnezo.flowhello.R.string.ui_back), false).apply { setOnClickListener { back() } }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        showPanel(box, keyboardTop)
    }

    /**
     * Lists the [options] and marks the [selected] one; [pick] receives the
     * chosen tone and [back] leaves the list.
     */
    fun tones(keyboardTop: Int, options: List<ReplyTone>, selected: ReplyTone, pick: (ReplyTone) -> Unit, back: () -> Unit) {
        closeCard()
        val box = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = round(Color.WHITE, 18); setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        box.addView(TextView(context).apply { text = uiString(de.ralnezo.flowhello.R.string.ui_what_should_the_reply_sound_like); textSize = 18f; setTextColor(navy); isAccessibilityHeading = true })
        options.forEach { tone ->
            val row = android.widget.LinearLayout(context).apply {
                gravity = android.view.Gravity.CENTER_VERTICAL; minimumHeight = dp(64)
                setPadding(dp(10), dp(8), dp(10), dp(8)); background = action("", false).background
                // Selection is by identity (===), so an equal but separate ReplyTone instance is
                // not marked.
                contentDescription = tone.label + ". " + tone.description +
                    if (tone === selected) uiString(de.ralnezo.flowhello.R.string.ui_selected) else ""
                isFocusable = true; setOnClickListener { pick(tone) }
            }
            row.addView(android.widget.ImageView(context).apply {
                setControlArt(this, tone.icon)
                importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, android.widget.LinearLayout.LayoutParams(dp(28), dp(28)))
            row.addView(android.widget.LinearLayout(context).apply { orientation = android.widget.LinearLayout.VERTICAL
                importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                // The selected suffix is added to both the visible label and the spoken
                // description.
                addView(TextView(context).apply { text = tone.label + if (tone === selected) uiString(de.ralnezo.flowhello.R.string.ui_selected_45) else ""; textSize = 16f; setTextColor(navy) })
                addView(TextView(context).apply { text = tone.description; textSize = 14f; setTextColor(Color.rgb(66, 89, 113)) })
            }, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(12) })
            box.addView(row, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        }
        box.addView(action(uiString(de.ralnezo.flowhello.R.string.ui_back), false).apply { setOnClickListener { back() } }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        showPanel(box, keyboardTop)
    }

    /**
     * Width is 372dp, or the inset screen width minus 16dp if smaller, never below 1. Max height
     * is the space above the keyboard minus 14dp, at least 48dp. Example at density 2 with
     * keyboardTop 1200, top inset 80 and content 900: maxHeight 1092, handle 64, height 964, y =
     * 1200 - 964 - 12 = 224.
     */
    private fun showPanel(box: android.widget.LinearLayout, keyboardTop: Int) {
        val metrics = wm.currentWindowMetrics
        val insets = metrics.windowInsets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        val width = minOf(dp(372), metrics.bounds.width() - insets.left - insets.right - dp(16)).coerceAtLeast(1)
        val maxHeight = (keyboardTop - insets.top - dp(14)).coerceAtLeast(dp(48))
        val handleHeight = minOf(dp(32), maxHeight)
        // A height spec of 0 is UNSPECIFIED, so the box reports its full natural height; anything
        // over maxHeight then scrolls.
        box.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0)
        val height = (box.measuredHeight + handleHeight).coerceAtMost(maxHeight)
        val handle = TextView(context).apply {
            // Drag handle for moving the panel.
            text = "━━"; textSize = 18f; gravity = android.view.Gravity.CENTER; setTextColor(navy)
            contentDescription = uiString(de.ralnezo.flowhello.R.string.ui_move_popup)
            background = action("", false).background
        }
        // clipToOutline clips the handle and scroll view to the rounded background.
        val root = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = round(Color.WHITE, 18).apply { setStroke(dp(1), 0xFFBCCEE0.toInt()) }; clipToOutline = true
        }
        root.addView(handle, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, handleHeight))
        // Zero height with weight 1 gives the scroll view whatever space the handle leaves.
        root.addView(ScrollView(context).apply { addView(box) }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val params = params(width, height, if (stylePicker) uiString(de.ralnezo.flowhello.R.string.ui_consierge_chat_style_selection) else uiString(de.ralnezo.flowhello.R.string.ui_consierge_reply_suggestion)).apply {
            // Centered between the side insets.
            x = insets.left + ((metrics.bounds.width() - insets.left - insets.right - width) / 2)
            // Sits 6dp above the keyboard but never above the top inset.
            y = (keyboardTop - height - dp(6)).coerceAtLeast(insets.top)
        }
        // Reuse the last dragged position, clamped to the current bounds above the keyboard.
        panelPosition?.let { position ->
            params.x = position.x.coerceIn(insets.left, Math.max(insets.left, metrics.bounds.width() - insets.right - width))
            params.y = position.y.coerceIn(insets.top, Math.max(insets.top, minOf(keyboardTop, metrics.bounds.height() - insets.bottom) - height))
        }
        // The bounds lambda reuses the metrics and keyboardTop from when the panel was shown, so a
        // later keyboard move does not change the drag limits of this panel.
        PopupDrag.install(handle, { Rect(insets.left, insets.top, metrics.bounds.width() - insets.right,
            minOf(keyboardTop, metrics.bounds.height() - insets.bottom)) },
            { Rect(params.x, params.y, params.x + params.width, params.y + params.height) }) { x, y ->
            params.x = x
            params.y = y
            panelPosition = Point(x, y)
            // Any failure to update, such as the root already being removed, is discarded.
            runCatching { wm.updateViewLayout(root, params) }
        }
        // The drag handler is attached before the window is added, so it works from the first
        // frame.
        wm.addView(root, params)
        panel = root
    }

    /**
     * Removes the panel at once rather than deferring it, ignores failures, and clears panel
     * either way; panelPosition is kept for the next panel.
     */
    fun closeCard() { panel?.let { runCatching { wm.removeViewImmediate(it) } }; panel = null }
    /** Removes the trigger button and forgets its layout. */
    fun hideButton() { button?.let { runCatching { wm.removeViewImmediate(it) } }; button = null; triggerParams = null }
}
