package de.ralnezo.flowhello

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

/**
 * The round dictation, reply or style button, drawn rather than inflated. Modes are the
 * DictationService labels: "●" idle, "■" recording, "…" processing. While held or busy in a view
 * at least twice as wide as tall it becomes a pill: the cancel "X" on the left, finish on the right.
 */
class SpeechButton(context: Context, private val icon: Drawable? = null) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private var current = "●"
    private var held = false
    private var dragging = false
    private var diameter = 34
    private var opacity = 80
    private var role = Color.rgb(0, 55, 112)
    private var shrunk = false
    private var fade = 255
    private val sleep = Runnable { shrunk = true; invalidate() }

    val mode: String get() = current
    /** Highlights the cancel zone while the finger is over it. */
    var cancelArmed = false
        set(value) { field = value; invalidate() }
    /** Shrinks after 5 s idle. */
    var shrink = false
        set(value) { field = value; wake() }
    var shrinkToDot = false
        set(value) { field = value; invalidate() }
    /** 0 microphone, 1 five-bar wave, 2 dot. */
    var symbol = 0
        set(value) { field = value; invalidate() }
    /** The microphone level 0..1 that the recording mark follows as five bars; null draws the square. */
    var level: Float? = null
        set(value) { field = value; invalidate() }

    private val wide get() = (held || current != "●") && width >= 2 * height

    fun setMode(value: String) { current = value; wake() }
    fun setHeld(value: Boolean) { held = value; wake() }
    fun setDragging(value: Boolean) { dragging = value; invalidate() }
    fun setDiameter(dp: Int) { diameter = dp; invalidate() }
    fun setOpacity(percent: Int) { opacity = percent; invalidate() }
    fun setRoleColor(color: Int) { role = color; invalidate() }

    /** Un-shrinks and restarts the idle timer. */
    fun wake() {
        removeCallbacks(sleep); shrunk = false
        if (shrink && current == "●" && !held) postDelayed(sleep, 5_000)
        invalidate()
    }

    /** Whether a screen point lies on the cancel zone, the pill's left square. */
    fun cancelHit(rawX: Float, rawY: Float): Boolean {
        if (!wide) return false
        val at = IntArray(2).also { getLocationOnScreen(it) }
        return RectF(0f, 0f, height.toFloat(), height.toFloat()).contains(rawX - at[0], rawY - at[1])
    }

    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        // The chosen opacity applies only at rest; held, moved or busy draws fully opaque.
        fade = if (current == "●" && !held && !dragging) opacity * 255 / 100 else 255
        paint.style = Paint.Style.FILL; paint.color = role; paint.alpha = fade
        if (wide) {
            val h = height.toFloat(); val r = h / 2
            canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), h), r, r, paint)
            paint.color = if (cancelArmed) Color.rgb(196, 32, 48) else Color.argb(60, 255, 255, 255)
            canvas.drawCircle(r, r, r * 0.8f, paint)
            paint.color = Color.WHITE; paint.strokeWidth = 2.5f * d
            val x = r * 0.3f
            canvas.drawLine(r - x, r - x, r + x, r + x, paint); canvas.drawLine(r - x, r + x, r + x, r - x, paint)
            glyph(canvas, width - r, r, r * 0.8f)
            return
        }
        val cx = width / 2f; val cy = height / 2f
        val r = when {
            shrunk && shrinkToDot -> 5 * d
            shrunk -> diameter * d / 4
            else -> minOf(diameter * d, width.toFloat(), height.toFloat()) / 2
        }
        canvas.drawCircle(cx, cy, r, paint)
        if (!(shrunk && shrinkToDot)) glyph(canvas, cx, cy, r)
    }

    /** Draws the white mode mark, icon or symbol inside a circle of radius r. */
    private fun glyph(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        paint.color = Color.WHITE; paint.alpha = fade; paint.style = Paint.Style.FILL; paint.strokeWidth = r * 0.14f
        val wave = level
        when {
            current == "■" && wave != null -> bars(canvas, cx, cy, r, 0.2f + 0.8f * wave)
            current == "■" -> canvas.drawRect(cx - r * 0.35f, cy - r * 0.35f, cx + r * 0.35f, cy + r * 0.35f, paint)
            current == "…" -> for (i in -1..1) canvas.drawCircle(cx + i * r * 0.4f, cy, r * 0.12f, paint)
            icon != null -> {
                icon.setBounds((cx - r * 0.6f).toInt(), (cy - r * 0.6f).toInt(), (cx + r * 0.6f).toInt(), (cy + r * 0.6f).toInt())
                icon.alpha = fade; icon.draw(canvas)
            }
            symbol == 1 -> bars(canvas, cx, cy, r, 1f)
            symbol == 2 -> canvas.drawCircle(cx, cy, r * 0.25f, paint)
            else -> {
                canvas.drawRoundRect(RectF(cx - r * 0.2f, cy - r * 0.55f, cx + r * 0.2f, cy + r * 0.1f), r * 0.2f, r * 0.2f, paint)
                paint.style = Paint.Style.STROKE
                canvas.drawArc(RectF(cx - r * 0.38f, cy - r * 0.3f, cx + r * 0.38f, cy + r * 0.3f), 0f, 180f, false, paint)
                canvas.drawLine(cx, cy + r * 0.3f, cx, cy + r * 0.5f, paint)
            }
        }
    }

    /** Five bars, their heights scaled by [scale]. */
    private fun bars(canvas: Canvas, cx: Float, cy: Float, r: Float, scale: Float) =
        listOf(0.3f, 0.6f, 0.9f, 0.6f, 0.3f).forEachIndexed { i, h ->
            val x = cx + (i - 2) * r * 0.25f
            canvas.drawLine(x, cy - h * scale * r / 2, x, cy + h * scale * r / 2, paint)
        }
}
