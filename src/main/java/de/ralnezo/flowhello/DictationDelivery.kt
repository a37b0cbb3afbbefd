/*
 * Private input inserts raw text unchanged. Otherwise lab mode uses raw text and normal mode
 * formats it. Blank text is dropped, then showLab or remember runs.
 */
package de.ralnezo.flowhello

internal object DictationDelivery {
    fun deliver(
        raw: String,
        privateInput: Boolean,
        lab: Boolean,
        format: () -> String,
        insert: (String) -> Unit,
        showLab: () -> Unit,
        remember: (String) -> Unit
    ) {
        if (privateInput) {
            insert(raw)
            return
        }
        val text = if (lab) raw else format()
        if (text.isBlank()) return
        insert(text)
        if (lab) showLab() else remember(text)
    }
}
