/*
 * Learnable output effects, each reading its display label from a string resource when accessed.
 */
package de.ralnezo.flowhello

enum class AdaptiveEffect(private val labelRes: Int) {
    FINAL_PERIOD(R.string.ui_final_period),
    GREETING_GAP(R.string.ui_blank_line_after_greeting_688),
    GREETING_FORM(R.string.ui_sign_off);

    val label: String
        get() = uiString(labelRes)
}
