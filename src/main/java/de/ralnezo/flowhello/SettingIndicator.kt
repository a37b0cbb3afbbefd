package de.ralnezo.flowhello

import android.widget.CompoundButton

/** Writes the state into the label, so that on and off are not told by colour alone. */
object SettingIndicator {
    fun label(button: CompoundButton, title: String, checked: Boolean) {
        val state = uiString(if (checked) R.string.ui_on else R.string.ui_off)
        button.text = "$title · $state"
        button.stateDescription = state
    }
}
