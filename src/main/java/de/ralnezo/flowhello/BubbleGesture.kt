/*
 * Touch listener for a floating speech button that tells a tap, a press-and-hold, a drag and a
 * cancel apart. ACTION_DOWN records the editor, the state symbol and the raw position. If the
 * state is "●" and hold is enabled, it schedules the hold runnable. Moving past the touch slop
 * before that runnable fires turns the gesture into a drag, and moving after it fires arms the
 * cancel target. ACTION_UP picks exactly one outcome. reset clears all per-gesture fields before
 * any callback runs.
 */
package de.ralnezo.flowhello

import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

class BubbleGesture(
    private val button: SpeechButton,
    private val editor: () -> Any?,
    private val state: () -> String,
    private val holdEnabled: () -> Boolean,
    private val holdStart: () -> Boolean,
    private val holdEnd: () -> Unit,
    private val holdCancel: () -> Unit,
    private val dragBegin: () -> Unit,
    private val dragMove: (Int, Int) -> Unit,
    private val dragEnd: (Boolean) -> Unit,
    private val recordCancel: () -> Unit = holdCancel,
) : View.OnTouchListener {
    private val main = Handler(Looper.getMainLooper())
    private val slop = ViewConfiguration.get(button.context).scaledTouchSlop
    /**
     * down means a gesture is in progress, held means the hold runnable fired, ownsTake means this
     * gesture started a take it must end, and dragged means movement passed the slop.
     */
    private var down = false; private var held = false; private var ownsTake = false; private var dragged = false
    private var anchor: Any? = null; private var downX = 0f; private var downY = 0f; private var initialState: String? = null
    private val hold = Runnable {
        val edit = anchor
        // Hold aborts if the finger lifted, a drag began, the editor changed since down (compared
        // by identity), or the state left "●".
        if (!down || dragged || edit == null || edit !== editor() || state() != "●") return@Runnable
        held = true
        val started = holdStart()
        // Finger already lifted: release the take that was just started
        if (down) { ownsTake = started; return@Runnable }
        if (started) holdCancel()
    }

    private fun reset() {
        main.removeCallbacks(hold); down = false; dragged = false; held = false; ownsTake = false
        anchor = null; initialState = null
        button.setDragging(false); button.isPressed = false; button.cancelArmed = false; button.wake()
    }

    /**
     * Reads ownsTake and dragged before reset clears them, so a started take is cancelled and an
     * active drag ends with false.
     */
    fun cancel() { val stop = ownsTake; val drag = dragged; reset(); if (stop) holdCancel(); if (drag) dragEnd(false) }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (down && held) {
                val movement = hypot((event.rawX - downX).toDouble(), (event.rawY - downY).toDouble()).toFloat()
                // While holding, cancel arms only once the finger has moved beyond the slop and is
                // over the button's cancel target.
                button.cancelArmed = movement > slop && button.cancelHit(event.rawX, event.rawY)
            } else if (down && !held) {
                val dx = event.rawX - downX; val dy = event.rawY - downY
                if (!dragged && hypot(dx.toDouble(), dy.toDouble()).toFloat() > slop) {
                    // Only gestures that began in "●" may drag; otherwise crossing the slop drops
                    // the gesture without calling anything.
                    if (initialState != "●") { reset(); return true }
                    main.removeCallbacks(hold); dragged = true; button.setDragging(true); button.isPressed = false
                }
                // Offsets are measured from the down position, not from the previous move.
                if (dragged) dragMove(dx.toInt(), dy.toInt())
            }
            MotionEvent.ACTION_UP -> if (down) {
                if (event.flags and MotionEvent.FLAG_CANCELED != 0) { cancel(); return true }
                val stop = ownsTake; val drag = dragged; val edit = anchor
                // A plain tap has no hold and no drag, the same editor, and an unchanged state
                // that is one of the three symbols.
                val review = !held && !drag && edit != null && edit === editor() && initialState == state() && initialState in setOf("●", "■", "…")
                val movement = hypot((event.rawX - downX).toDouble(), (event.rawY - downY).toDouble()).toFloat()
                // && binds tighter than ||, so release means an owned take moved past the slop, or
                // a tap.
                val release = stop && movement > slop || review
                // For example, a tap in "■" over the cancel target cancels the recording, while a
                // tap in "…" elsewhere does nothing, since open needs "●" or "■".
                val cancel = release && state() in setOf("■", "…") && button.cancelHit(event.rawX, event.rawY)
                val open = review && initialState in setOf("●", "■")
                // Priority is cancel, then hold end, then drag end, then click.
                reset(); if (cancel) recordCancel() else if (stop) holdEnd() else if (drag) dragEnd(true) else if (open) v.performClick()
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE, MotionEvent.ACTION_POINTER_DOWN -> cancel()
            MotionEvent.ACTION_DOWN -> {
                // Ignore stylus-button presses and mouse presses other than the primary button
                cancel(); if (event.buttonState and (MotionEvent.BUTTON_STYLUS_PRIMARY or MotionEvent.BUTTON_STYLUS_SECONDARY) != 0 ||
                    event.isFromSource(InputDevice.SOURCE_MOUSE) && event.buttonState and MotionEvent.BUTTON_PRIMARY.inv() != 0) return true
                down = true; anchor = editor(); initialState = state(); downX = event.rawX; downY = event.rawY
                button.isPressed = true; button.cancelArmed = button.cancelHit(event.rawX, event.rawY); button.wake(); dragBegin()
                if (initialState == "●" && holdEnabled()) main.postDelayed(hold, 280)
            }
        }
        return true
    }
}
