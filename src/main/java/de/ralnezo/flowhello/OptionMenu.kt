/*
 * Builds a scrollable dialog with one row per option, shows it and returns it. Each row shows the
 * option's icon, title and optional description. A tap on an enabled row dismisses the dialog and
 * then passes that row's index to onSelect. The extension can also add a confirm button for the
 * marked row. The top-level overload forwards to it without that button.
 */
package de.ralnezo.flowhello

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * One row per option; `selected` marks a row (null or out of range marks none). A tap closes the
 * dialog and reports the row. With `action`, a positive button of that label confirms the marked row.
 */
internal fun ConsiergeScreen.optionMenu(
    title: String,
    options: List<MenuOption>,
    selected: Int? = null,
    action: String? = null,
    onSelect: (Int) -> Unit,
): AlertDialog {
    // An index such as 5 with three options becomes null, so no row is marked and no confirm
    // button appears.
    val marked = selected?.takeIf { it in options.indices }
    val list = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), dp(4), dp(12), dp(4))
    }
    val builder = ConsiergeDialogBuilder(activity)
        .setTitle(title)
        .setView(ScrollView(activity).apply { addView(list) })
        .setNegativeButton(uiString(R.string.ui_cancel), null)
    // The button is added only when both a label and a marked row exist, and it reports the index
    // held at build time.
    if (action != null && marked != null) builder.setPositiveButton(action) { _, _ -> onSelect(marked) }
    // The dialog is created before the rows so that each row's click listener can dismiss it.
    val dialog = builder.create()
    options.forEachIndexed { index, option ->
        val row = LinearLayout(activity)
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = dp(56)
        row.setPadding(dp(8), dp(5), dp(8), dp(5))
        interactive(row)
        row.isEnabled = option.enabled
        row.isActivated = index == marked
        row.isSelected = index == marked
        val art = ImageView(activity)
        setControlArt(art, option.icon)
        // iconOpacity is a percentage scaled to the 0..255 alpha range with integer division, so
        // 50 gives 127.
        art.imageAlpha = option.iconOpacity * 255 / 100
        art.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        row.addView(art, LinearLayout.LayoutParams(dp(option.iconSize), dp(option.iconSize)))
        val copy = LinearLayout(activity)
        copy.orientation = LinearLayout.VERTICAL
        // The text column takes the row's enabled, activated and selected states, so the colours
        // from controlText follow the row.
        copy.isDuplicateParentStateEnabled = true
        row.addView(copy, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMarginStart(dp(12)) })
        text(copy, option.title, 16, ink, true).apply { isDuplicateParentStateEnabled = true; setTextColor(controlText(ink)) }
        if (option.description.isNotEmpty()) {
            text(copy, option.description, 14).apply { isDuplicateParentStateEnabled = true; setTextColor(controlText(muted)) }
        }
        row.setOnClickListener { dialog.dismiss(); onSelect(index) }
        list.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
    // A dialog has its own window, so a secure screen's flag is copied onto it.
    if (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) {
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    dialog.show()
    return dialog
}

/**
 * Passes a null action, so this form never adds a confirm button.
 */
internal fun optionMenu(
    screen: ConsiergeScreen,
    title: String,
    options: List<MenuOption>,
    selected: Int? = null,
    onSelect: (Int) -> Unit,
) = screen.optionMenu(title, options, selected, null, onSelect)
