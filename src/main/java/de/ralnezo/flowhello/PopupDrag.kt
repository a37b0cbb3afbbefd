/*
 * Lets a handle view move a popup by dragging or through two accessibility actions. Touch deltas
 * are added to the position captured at ACTION_DOWN, and every target passes through place, which
 * clamps it inside area(). A gesture that never exceeds the system touch slop counts as a tap and
 * calls performClick on release. The area, position and move callbacks are read on each event, so
 * they must reflect the current layout.
 */
package de.ralnezo.flowhello

import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.abs
import kotlin.math.max

/** Verschieben eines Popups per Ziehen oder über Bedienungshilfen-Aktionen. */
object PopupDrag {
    fun install(
        handle: View,
        area: () -> Rect,
        position: () -> Rect,
        move: (Int, Int) -> Unit,
    ) {
        val slop = ViewConfiguration.get(handle.context).scaledTouchSlop
        var startX = 0f
        var startY = 0f
        var origin = Rect()
        // Once set, moved stays true until the next ACTION_DOWN, so the drag goes on even if the
        // finger comes back near the start.
        var moved = false
        // Example: bounds 0..1000 with a popup 200 wide clamps x to 0..800; max pins a popup wider
        // than the area to the left edge.
        fun place(x: Int, y: Int) {
            val bounds = area()
            val size = position()
            move(
                x.coerceIn(bounds.left, max(bounds.left, bounds.right - size.width())),
                y.coerceIn(bounds.top, max(bounds.top, bounds.bottom - size.height())),
            )
        }

        handle.tooltipText = uiString(R.string.ui_drag_to_move)
        handle.isFocusable = true
        handle.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    origin = position()
                    moved = false
                    view.isPressed = true
                    // Stops parent views from intercepting the gesture as a scroll while the
                    // handle is held.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - startX
                    val dy = event.rawY - startY
                    if (abs(dx) > slop || abs(dy) > slop) moved = true
                    if (moved) place(origin.left + dx.toInt(), origin.top + dy.toInt())
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    view.isPressed = false
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    // ACTION_CANCEL only resets state; only an ACTION_UP without movement counts
                    // as a click.
                    if (!moved && event.actionMasked == MotionEvent.ACTION_UP) {
                        view.performClick()
                    }
                    true
                }
                else -> false
            }
        }
        handle.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // The id checkbox serves as the up action and content as the down action;
                // performAccessibilityAction maps them back to a direction.
                info.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(
                        android.R.id.checkbox,
                        "Pop-up nach oben verschieben",
                    ),
                )
                info.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(
                        android.R.id.content,
                        "Pop-up nach unten verschieben",
                    ),
                )
            }

            override fun performAccessibilityAction(
                host: View,
                action: Int,
                args: Bundle?,
            ): Boolean {
                // Other actions go to the default handling so standard accessibility behaviour
                // stays in place.
                if (action !in setOf(
                        android.R.id.checkbox,
                        android.R.id.content,
                    )
                ) {
                    return super.performAccessibilityAction(host, action, args)
                }
                val current = position()
                // 48 dp converted to pixels, for example 96 px at density 2.0.
                val step = (48 * host.resources.displayMetrics.density).toInt()
                val direction = if (action == android.R.id.checkbox) -1 else 1
                place(current.left, current.top + direction * step)
                return true
            }
        }
    }
}
