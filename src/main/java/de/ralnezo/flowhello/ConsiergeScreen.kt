/*
 * Builds the screen's views in code and styles them with a shared palette of colours, rounded
 * shapes and per-state colour lists. The constructor wraps a vertical `body` in a `ScrollView`,
 * makes it the activity's content and pads it for system bars and the keyboard. Each builder
 * (`brand`, `card`, `text`, `heading`, `illustratedHeading`, `iconRow`, `button`) creates views
 * and appends them to the parent it is given or to `body`, so calling order sets on-screen order.
 * `interactive` gives each control a background whose fill and border follow its enabled, pressed,
 * focused, hovered and activated state.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.PointerIcon
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal class ConsiergeScreen(val activity: Activity) {
    val ink = Color.rgb(11, 35, 62)
    val muted = Color.rgb(68, 86, 108)
    val accent = Color.rgb(0, 55, 112)
    val paper = Color.rgb(245, 248, 252)
    val line = Color.rgb(209, 220, 232)
    val light = Color.rgb(230, 242, 253)
    val scroll = ScrollView(activity)
    val body = LinearLayout(activity)
    private val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val hoverBlue = Color.rgb(228, 242, 254)
    private val downBlue = Color.rgb(194, 224, 247)
    private val focusBlue = Color.rgb(236, 246, 255)
    private val outline = Color.rgb(0, 94, 160)
    private val disabledFill = Color.rgb(228, 234, 241)
    private val disabledInk = Color.rgb(81, 99, 120)
    /**
     * A `ColorStateList` uses the first entry whose states all match, so order sets priority:
     * disabled (negative attr means "not enabled") beats pressed, which beats focused. The empty
     * last set matches anything and acts as the default. An enabled view that is both pressed and
     * focused takes the pressed slot.
     */
    private val states = arrayOf(
        intArrayOf(-android.R.attr.state_enabled),
        intArrayOf(android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf(android.R.attr.state_hovered),
        intArrayOf(android.R.attr.state_activated),
        intArrayOf()
    )

    init {
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(dp(20), dp(5), dp(20), dp(32))
        // Lets the body itself hold focus in touch mode.
        body.isFocusableInTouchMode = true
        scroll.setBackgroundColor(paper)
        scroll.isVerticalScrollBarEnabled = false
        scroll.addView(body)
        // Pads the scroll view by the larger area of system bars and IME, so content stays above
        // the keyboard when it opens. Insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        activity.setContentView(scroll)
    }

    /**
     * Text colour with one disabled slot; any enabled state falls through to `normal`.
     */
    fun controlText(normal: Int): ColorStateList =
        ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(disabledInk, normal)
        )

    /**
     * Picks a `Palette` per style, then builds one state list for the fill and one for the 2dp
     * border. FIELD gets a plain shape background; all other styles get a ripple over that shape.
     */
    fun interactive(view: View, style: Control = Control.ROW) {
        val palette = when (style) {
            Control.PRIMARY -> Palette(
                rest = accent,
                hover = Color.rgb(0, 76, 135),
                pressed = Color.rgb(0, 36, 79),
                focus = accent,
                border = Color.TRANSPARENT,
                ring = Color.rgb(84, 202, 255)
            )

            Control.HERO -> Palette(
                rest = Color.rgb(117, 223, 248),
                hover = Color.rgb(157, 237, 255),
                pressed = Color.rgb(72, 191, 228),
                focus = Color.rgb(141, 232, 252),
                border = Color.TRANSPARENT,
                ring = Color.rgb(0, 109, 169)
            )

            Control.FIELD -> Palette(
                rest = paper,
                hover = focusBlue,
                pressed = focusBlue,
                focus = Color.WHITE,
                border = line,
                ring = outline
            )

            Control.SECONDARY -> Palette(
                rest = Color.WHITE,
                hover = hoverBlue,
                pressed = downBlue,
                focus = focusBlue,
                border = line,
                ring = outline
            )

            Control.ROW, Control.GHOST -> Palette(
                rest = Color.TRANSPARENT,
                hover = hoverBlue,
                pressed = downBlue,
                focus = focusBlue,
                border = Color.TRANSPARENT,
                ring = outline
            )
        }
        // ROW and GHOST have no visible resting fill or border, and stay transparent even when
        // disabled.
        val radius = if (style == Control.ROW) 10 else 12
        val quiet = style == Control.ROW || style == Control.GHOST
        // Slots follow `states`: `disabled`, the ring for pressed and focused, `hovered`, then the
        // palette border for activated and default.
        fun stateList(disabled: Int, hovered: Int): ColorStateList = ColorStateList(
            states,
            intArrayOf(
                if (quiet) Color.TRANSPARENT else disabled,
                palette.ring,
                palette.ring,
                hovered,
                palette.border,
                palette.border
            )
        )
        // Order follows `states`: disabled, pressed, focused, hovered, activated, default.
        val fill = ColorStateList(
            states,
            intArrayOf(
                if (quiet) Color.TRANSPARENT else disabledFill,
                palette.pressed,
                palette.focus,
                palette.hover,
                light,
                palette.rest
            )
        )
        // Outside HERO, hover uses the fixed border colour here.
        val stroke = stateList(
            disabled = if (quiet) Color.TRANSPARENT else line,
            hovered = if (style == Control.HERO) palette.ring else Color.rgb(102, 153, 192)
        )
        // The shape starts with the plain colour, then `setColor(fill)` gives it the
        // state-dependent fill and `setStroke` the state-dependent 2dp border.
        fun surface(fillColor: Int): GradientDrawable = shape(
            color = fillColor,
            border = null,
            radius = radius
        ).apply {
            setColor(fill)
            setStroke(dp(2), stroke)
        }
        // Removes any tint so it cannot recolour the state-driven fills.
        view.backgroundTintList = null
        // The focused slots of the fill and border show focus instead of the platform highlight.
        view.defaultFocusHighlightEnabled = false
        if (style == Control.FIELD) {
            view.background = surface(palette.rest)
            (view as? EditText)?.apply {
                // Keeps a field at least 48dp tall without shrinking a larger minimum.
                minimumHeight = maxOf(minimumHeight, dp(48))
                setTextColor(controlText(ink))
                setHintTextColor(muted)
                setPadding(dp(12), dp(10), dp(12), dp(10))
            }
        } else {
            val rippleColor = if (style == Control.PRIMARY) 0x48FFFFFF else 0x27004C84
            // The rounded white shape is the ripple's mask, so the ripple stays inside the
            // corners. The ripple colour is transparent for focused and hovered, so those states
            // show only the fill and border change.
            view.background = RippleDrawable(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_hovered),
                        intArrayOf()
                    ),
                    intArrayOf(rippleColor, Color.TRANSPARENT, Color.TRANSPARENT, rippleColor)
                ),
                surface(palette.rest),
                shape(Color.WHITE, null, radius)
            )
            view.isFocusable = true
            // Only enabled view groups, such as the rows from `iconRow`, get the hand pointer. The
            // check runs once, at styling time.
            if (view is ViewGroup && view.isEnabled) {
                view.pointerIcon = PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_HAND)
            }
        }
    }

    /**
     * Rounds dp to the nearest pixel. At density 2.75, dp(48) = 132 + 0.5, which truncates to 132,
     * and dp(5) = 13.75 + 0.5, which truncates to 14.
     */
    fun dp(n: Int): Int = (n * activity.resources.displayMetrics.density + 0.5f).toInt()

    fun shape(color: Int, border: Int? = null, radius: Int = 16) = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat(); setColor(color); if (border != null) setStroke(dp(1), border)
    }

    /**
     * Appends the top bar to `body`, so it must be called before other content to appear first.
     */
    fun brand() {
        val row = LinearLayout(activity)
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = dp(48)
        // The main screen has no back button; other activities get a 48dp ghost button that calls
        // `onBackPressed`.
        if (activity !is MainActivity) {
            val back = ImageButton(activity)
            back.contentDescription = uiString(R.string.ui_back)
            back.setImageResource(R.drawable.ic_back)
            back.setPadding(dp(11), dp(11), dp(11), dp(11))
            interactive(back, Control.GHOST)
            back.setOnClickListener { this.activity.onBackPressed() }
            row.addView(back, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        val title = TextView(activity)
        title.text = "Consierge"
        title.setTextColor(ink)
        title.textSize = 19F
        title.typeface = medium
        title.letterSpacing = -0.025f
        // Weight 1 lets the title take the free width and pushes the wordmark to the end.
        row.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val ralnezo = image(R.drawable.ralnezo_wordmark)
        ralnezo.contentDescription = "Example Advisors"
        // Overrides the default from `image`, so screen readers announce the wordmark's
        // description.
        ralnezo.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        row.addView(ralnezo, LinearLayout.LayoutParams(dp(85), dp(30)))
        body.addView(
            row,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(9) }
        )
    }

    /**
     * Appends a padded vertical panel to `body` and returns it for filling. Only a white panel
     * gets a 1dp outline.
     */
    fun card(color: Int = Color.WHITE): LinearLayout {
        val panel = LinearLayout(activity)
        panel.orientation = LinearLayout.VERTICAL
        panel.background = shape(color, if (color == Color.WHITE) line else null)
        panel.setPadding(dp(14), dp(10), dp(14), dp(10))
        body.addView(
            panel,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(5); bottomMargin = dp(9) }
        )
        return panel
    }

    fun text(
        parent: LinearLayout,
        value: String,
        size: Int = 16,
        color: Int = muted,
        bold: Boolean = false
    ): TextView {
        val view = TextView(activity)
        view.text = value
        view.textSize = size.toFloat()
        view.setTextColor(color)
        if (bold) view.typeface = medium
        // Adds 1dp of extra space between lines and scales the spacing by 1.03.
        view.setLineSpacing(dp(1).toFloat(), 1.03f)
        view.setPadding(0, dp(3), 0, dp(4))
        parent.addView(view)
        return view
    }

    /**
     * Styles like `text` but in ink and medium weight, and marks the view as an accessibility
     * heading.
     */
    fun heading(parent: LinearLayout, value: String, size: Int = 23) = text(
        parent = parent,
        value = value,
        size = size,
        color = ink,
        bold = true
    ).also {
        it.isAccessibilityHeading = true
        it.letterSpacing = -0.025f
    }

    /**
     * Puts a framed icon beside a 25sp heading. A non-empty subtitle goes below that row in
     * `parent`, not inside the text column.
     */
    fun illustratedHeading(parent: LinearLayout, icon: Int, title: String, subtitle: String = "") {
        val heading = LinearLayout(activity)
        heading.gravity = Gravity.CENTER_VERTICAL
        heading.setPadding(0, dp(4), 0, dp(7))
        val art = image(icon)
        art.background = shape(Color.WHITE, line, 13)
        art.setPadding(dp(7), dp(7), dp(7), dp(7))
        art.clipToOutline = true
        heading.addView(art, LinearLayout.LayoutParams(dp(49), dp(49)))
        val copy = LinearLayout(activity)
        copy.orientation = LinearLayout.VERTICAL
        heading.addView(
            copy,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMarginStart(dp(12))
            }
        )
        heading(copy, title, 25)
        parent.addView(heading)
        if (subtitle.isNotEmpty()) text(parent, subtitle, 15)
    }

    /**
     * Builds a full-width tappable row (icon, title, optional detail, forward arrow), appends it
     * to `parent` and returns it.
     */
    fun iconRow(parent: LinearLayout, icon: Int, title: String, detail: String = "", action: () -> Unit) =
        LinearLayout(activity).also { row ->
            row.minimumHeight = dp(58)
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(dp(8), dp(5), dp(5), dp(5))
            interactive(row)
            row.setOnClickListener { action() }
            val art = image(icon)
            setControlArt(art, icon)
            row.addView(art, LinearLayout.LayoutParams(dp(36), dp(36)))
            val copy = LinearLayout(activity)
            copy.orientation = LinearLayout.VERTICAL
            // The column and its texts copy the row's drawable state, so their `controlText`
            // colours follow the row's enabled state.
            copy.isDuplicateParentStateEnabled = true
            row.addView(
                copy,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMarginStart(dp(13))
                    setMarginEnd(dp(8))
                }
            )
            text(copy, title, 16, ink, true).apply {
                isDuplicateParentStateEnabled = true
                setTextColor(controlText(ink))
            }
            if (detail.isNotEmpty()) {
                text(copy, detail, 14).apply {
                    // Gives the detail text a tag that `findViewWithTag` can match.
                    tag = "consierge.row.detail"
                    isDuplicateParentStateEnabled = true
                    setTextColor(controlText(muted))
                    setPadding(0, 0, 0, dp(3))
                }
            }
            row.addView(image(R.drawable.ic_forward), LinearLayout.LayoutParams(dp(18), dp(18)))
            parent.addView(
                row,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }

    /**
     * Appends a full-width button and returns it. Primary buttons centre white text on the accent
     * fill; others align text to the start in the accent colour on a white fill.
     */
    fun button(
        parent: LinearLayout,
        title: String,
        primary: Boolean = false,
        action: () -> Unit
    ) = Button(activity).also {
        it.text = title
        it.isAllCaps = false
        it.gravity = if (primary) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.START
        it.textSize = 16F
        it.typeface = medium
        it.minHeight = dp(48)
        it.setTextColor(controlText(if (primary) Color.WHITE else accent))
        it.setPadding(dp(15), dp(8), dp(15), dp(8))
        // Removes the stock button's press-elevation animation.
        it.stateListAnimator = null
        interactive(it, if (primary) Control.PRIMARY else Control.SECONDARY)
        it.setOnClickListener { action() }
        parent.addView(
            it,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(4); bottomMargin = dp(3) }
        )
    }

    enum class Control { ROW, SECONDARY, PRIMARY, HERO, GHOST, FIELD }

    /**
     * `rest`, `hover`, `pressed` and `focus` fill the background slots; `border` and `ring` fill
     * the border slots.
     */
    private data class Palette(
        val rest: Int,
        val hover: Int,
        val pressed: Int,
        val focus: Int,
        val border: Int,
        val ring: Int
    )

    /**
     * Images are hidden from accessibility unless a caller turns that back on, as `brand` does.
     */
    private fun image(res: Int) = ImageView(activity).apply {
        setControlArt(this, res)
        scaleType = ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
