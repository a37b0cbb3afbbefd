package de.ralnezo.flowhello

/** One exact, bounded insertion that may try to undo itself in the same editor. */
data class EditorRevision(val before: String, val cursor: Int, val inserted: String) {
    init {
        require(cursor in 0..before.length && before.length <= 100_000 && inserted.length <= 24_000)
    }
    val after = before.substring(0, cursor) + inserted + before.substring(cursor)

    /** True only if the editor still shows exactly this insertion with the cursor right after it. */
    fun canUndo(text: CharSequence?, position: Int): Boolean =
        position == cursor + inserted.length && text?.toString() == after
}
