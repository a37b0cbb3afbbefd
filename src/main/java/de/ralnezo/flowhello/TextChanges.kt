/*
 * Splits two texts into runs of whitespace and runs of other characters, aligns them by longest
 * common subsequence, and returns pieces in order. The before parts of these pieces join back to
 * the old text and the after parts to the new one. apply rebuilds a text from such a list, so its
 * indices must refer to the list compare returned.
 */
package de.ralnezo.flowhello

internal object TextChanges {

    fun compare(before: String, after: String): List<TextChange> {
        // Identical texts give one unchanged piece, so even two empty strings yield one entry.
        if (before == after) return listOf(TextChange(before, after))
        val pieceRegex = Regex("\\s+|[^\\s]+")
        val old = pieceRegex.findAll(before).map { it.value }.toList()
        val new = pieceRegex.findAll(after).map { it.value }.toList()
        // Above 350 pieces on either side, the whole text becomes a single change, which caps the
        // table at 351 by 351.
        if (old.size > 350 || new.size > 350) {
            return listOf(TextChange(before, after))
        }

        // Längste gemeinsame Teilfolge der Wort- und Leerraumstücke
        val table = Array(old.size + 1) { IntArray(new.size + 1) }
        // table[i][j] holds the common subsequence length of old[i..] and new[j..], filled from
        // the end. For old [a, " ", b] and new [a, " ", c], table[0][0] is 2.
        for (i in old.lastIndex downTo 0) {
            for (j in new.lastIndex downTo 0) {
                table[i][j] = if (old[i] == new[j]) table[i + 1][j + 1] + 1
                              else maxOf(table[i + 1][j], table[i][j + 1])
            }
        }

        val changes = mutableListOf<TextChange>()
        var oldText = ""
        var newText = ""

        // Pending deletions and insertions are emitted together as one change, so a replaced word
        // shows up as a single entry.
        fun flush() {
            if (oldText.isNotEmpty() || newText.isNotEmpty()) {
                changes += TextChange(oldText, newText)
                oldText = ""
                newText = ""
            }
        }

        var i = 0
        var j = 0
        while (i < old.size || j < new.size) {
            if (i < old.size && j < new.size && old[i] == new[j]) {
                flush()
                changes += TextChange(old[i], new[j])
                i++
                j++
            } else if (i < old.size && (j == new.size || table[i + 1][j] >= table[i][j + 1])) {
                oldText += old[i]
                i++
            } else {
                newText += new[j]
                j++
            }
        }
        flush()
        return changes
    }

    /**
     * An index outside the list is ignored; with an empty set the result is the original text.
     */
    fun apply(changes: List<TextChange>, accepted: Set<Int>): String =
        changes.mapIndexed { index, change ->
            if (index in accepted) change.after else change.before
        }.joinToString("")
}
