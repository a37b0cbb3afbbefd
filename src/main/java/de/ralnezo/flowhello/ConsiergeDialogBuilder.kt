/*
 * Builds AlertDialogs that restyle themselves after their window attaches: a rounded outlined
 * background, a title bar that drags the dialog inside the screen area left free by system bars
 * and keyboard, and the stock button row swapped for a vertical stack of full-width tinted
 * buttons. create() only registers an attach listener, and all styling happens later in
 * decorate(), because the title, buttons and decor view size are usable only once the window is
 * attached. Dragging is delegated to PopupDrag, which is given the title as handle, the allowed
 * area, the current screen rectangle and a callback that moves the window.
 */
package de.ralnezo.flowhello

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout

class ConsiergeDialogBuilder(context: Context) : AlertDialog.Builder(context) {
    override fun create(): AlertDialog {
        val dialog = super.create()
        dialog.window?.decorView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Posting defers styling to after the attach pass, so layout and on-screen positions
            // are available when decorate reads them.
            override fun onViewAttachedToWindow(view: View) { view.post { decorate(dialog) } }
            override fun onViewDetachedFromWindow(view: View) = Unit
        })
        return dialog
    }

    private fun decorate(dialog: AlertDialog) {
        dialog.window?.setBackgroundDrawable(surface(-1, 22).apply { setStroke(dp(1), -0x433120) })
        // The title is found by the platform id name; if it is missing, or the dialog has no
        // window, the dialog just cannot be dragged.
        dialog.findViewById<View>(context.resources.getIdentifier("alertTitle", "id", "android"))?.let { title ->
            val window = dialog.window ?: return@let
            // The window is pinned at its current screen spot with top-left gravity and no inset
            // fitting, so later x and y values are plain offsets and the dialog does not jump when
            // a drag begins.
            val originalPosition = position(window)
            var attributes = window.attributes
            attributes.gravity = Gravity.TOP or Gravity.LEFT
            attributes.setFitInsetsTypes(0)
            attributes.x = originalPosition.left
            attributes.y = originalPosition.top
            window.attributes = attributes
            // Offset between the window's on-screen position and its layout coordinates, captured on first drag
            var dragOffset: Point? = null
            PopupDrag.install(
                handle = title,
                area = {
                    context.getSystemService(WindowManager::class.java).currentWindowMetrics.let { metrics ->
                        val insets = metrics.windowInsets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                        // Allowed area is the window bounds minus system bar and keyboard insets,
                        // e.g. bounds 1080x2400 with 80 top and 120 bottom insets give Rect(0, 80,
                        // 1080, 2280).
                        Rect(metrics.bounds.left + insets.left, metrics.bounds.top + insets.top, metrics.bounds.right - insets.right, metrics.bounds.bottom - insets.bottom)
                    }
                },
                position = { position(window) },
            ) { x, y ->
                attributes = window.attributes
                // The gap between screen position and layout x/y is measured once and reused, e.g.
                // decor at screen top 120 with attributes.y 80 gives offset 40, so a drag to y 500
                // sets attributes.y to 460.
                val offset = dragOffset ?: position(window).let { Point(it.left - attributes.x, it.top - attributes.y) }.also { dragOffset = it }
                attributes.x = x - offset.x
                attributes.y = y - offset.y
                window.attributes = attributes
            }
        }
        // This list order fixes the stack order top to bottom; hidden buttons are dropped.
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)
            .mapNotNull { which -> dialog.getButton(which)?.takeIf { it.visibility == View.VISIBLE }?.let { which to it } }
        // The first visible button's parent is taken as the bar to rebuild; with no visible
        // buttons the method stops here, keeping only the background and drag.
        val natural = buttons.firstOrNull()?.second?.parent as? LinearLayout ?: return
        // Replace the stock button bar with a vertical stack of full-width buttons
        natural.setPadding(0, 0, 0, 0)
        natural.removeAllViews()
        val group = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Reserves 24 dp of padding plus 56 dp per button, e.g. two buttons give 136 dp.
            minimumHeight = dp(24 + buttons.size * 56)
            gravity = Gravity.FILL_HORIZONTAL
            setPadding(dp(20), dp(8), dp(20), dp(16))
        }
        natural.addView(group, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        buttons.forEach { (which, button) ->
            (button.parent as? ViewGroup)?.removeView(button)
            val text = button.text.toString().lowercase()
            // A button counts as destructive when its lowercased label contains one of these
            // German or English fragments, and that style overrides the positive one.
            val destructive = listOf("lösch", "leeren", "delete", "clear").any(text::contains)
            val positive = which == DialogInterface.BUTTON_POSITIVE
            // Three fills: destructive, non-positive, and positive without destructive wording.
            val background = if (destructive) 0xFFFFEDF0.toInt() else if (!positive) 0xFFE8F2FB.toInt() else 0xFF003770.toInt()
            val foreground = if (destructive) 0xFFA72232.toInt() else 0xFF003770.toInt()
            val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_hovered), intArrayOf(android.R.attr.state_focused), intArrayOf())
            // Pressed, hovered and focused each get their own tint, and the empty state set last
            // is the default that applies otherwise.
            val colors = ColorStateList(states, intArrayOf(if (positive && !destructive) 0xFF07518A.toInt() else 0xFFD5E5F5.toInt(), if (positive && !destructive) 0xFF07518A.toInt() else 0xFFDCEFFF.toInt(), if (positive && !destructive) 0xFF07518A.toInt() else 0xFFDCEFFF.toInt(), background))
            button.backgroundTintList = null
            // The plain rounded surface serves as ripple mask, keeping the ripple inside the
            // rounded corners.
            button.background = RippleDrawable(ColorStateList.valueOf(0x350080BD), surface(background, 14).apply { setColor(colors) }, surface(-1, 14))
            button.stateListAnimator = null
            button.isAllCaps = false
            button.textSize = 16f
            button.setTextColor(if (positive && !destructive) -1 else foreground)
            button.minHeight = dp(48)
            button.minimumHeight = dp(48)
            button.setPadding(dp(14), dp(10), dp(14), dp(10))
            button.gravity = Gravity.CENTER
            // Icon choice goes in this order: delete for destructive, save when the positive label
            // equals the save string, play for other positive buttons, close otherwise.
            button.setCompoundDrawablesRelative(context.getDrawable(when {
                destructive -> android.R.drawable.ic_menu_delete
                positive && button.text.toString() == uiString(R.string.ui_save) -> android.R.drawable.ic_menu_save
                positive -> android.R.drawable.ic_media_play
                else -> android.R.drawable.ic_menu_close_clear_cancel
            })?.mutate()?.apply { setTint(if (positive && !destructive) -1 else foreground); setBounds(0, 0, dp(20), dp(20)) }, null, null, null)
            button.compoundDrawablePadding = dp(8)
            group.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 20 dp at density 2.625 is 52.5 + 0.5, so 53 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()
    private fun surface(color: Int, radius: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }
    /**
     * Returns the decor view's rectangle in screen coordinates, the same space used by the drag
     * area.
     */
    private fun position(window: Window): Rect {
        val view = window.decorView
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
