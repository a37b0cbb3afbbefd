/*
 * Parses CSV text into WordRule rows, checks them, and plans how they merge into an existing list.
 * csv reads the text one character at a time; the local finishField and finishRow share its
 * mutable field, fields and flag state. plan checks the rows again, groups them by a
 * case-insensitive key, and sorts each group into additions, unchanged counts or conflicts, then
 * enforces a 250-entry cap.
 */
package de.ralnezo.flowhello

import java.util.Locale

object VocabularyTransfer {
    /**
     * Compared against String.length, so the limit is 262144 UTF-16 characters, not bytes.
     */
    const val maxInput = 256 * 1024

    fun csv(input: String, snippets: Boolean): List<WordRule> {
        requireLocalized(input.length <= maxInput) {
            uiString(R.string.ui_please_choose_a_smaller_list_maximum_256_kib)
        }
        // The byte order mark is removed and "\r\n" and lone "\r" become "\n", so the loop only
        // has to handle one row separator.
        val text = input
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        val rows = mutableListOf<WordRule>()
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        // After a closing quote only whitespace may follow until the next separator.
        var closingQuoteSeen = false
        var line = 1
        // Holds the line where the current row began, because a quoted field can span several
        // lines and errors should point at its start.
        var quotedLine = 1

        fun finishField() {
            fields += field.toString().trim()
            field.clear()
            closingQuoteSeen = false
        }

        fun finishRow() {
            finishField()
            // A blank line is skipped. Otherwise a row needs two columns, or one when snippets is
            // false; then first and last are the same field, so "hello" becomes WordRule("hello",
            // "hello").
            if (fields.size != 1 || fields[0].isNotEmpty()) {
                requireLocalized(fields.size == 2 || (!snippets && fields.size == 1)) {
                    uiString(R.string.ui_line_1_s_has_the_wrong_number_of_columns, quotedLine)
                }
                rows += WordRule(fields.first(), fields.last())
            }
            fields.clear()
        }

        var index = 0
        while (index < text.length) {
            val character = text[index]
            if (quoted && character == '"') {
                // A doubled quote inside a quoted field is an escaped quote, so "a""b" gives a"b.
                if (index + 1 < text.length && text[index + 1] == '"') {
                    field.append('"')
                    index++
                } else {
                    quoted = false
                    closingQuoteSeen = true
                }
            } else if (quoted) {
                field.append(character)
            } else if (character == ',') {
                finishField()
            } else if (character == '\n') {
                finishRow()
                // This is line + 1 because line is only incremented further down, after this
                // branch runs.
                quotedLine = line + 1
            } else if (closingQuoteSeen) {
                requireLocalized(character.isWhitespace()) {
                    uiString(R.string.ui_unexpected_character_after_a_quotation_mark_on_line_1_s, line)
                }
            } else if (character == '"') {
                // An opening quote is allowed only after whitespace; clear drops that whitespace.
                requireLocalized(field.isBlank()) {
                    uiString(R.string.ui_invalid_quotation_mark_on_line_1_s, line)
                }
                field.clear()
                quoted = true
            } else {
                field.append(character)
            }
            if (character == '\n') line++
            index++
        }
        requireLocalized(!quoted) {
            uiString(R.string.ui_missing_closing_quotation_mark_starting_on_line_1_s, quotedLine)
        }
        // This closes the last row even without a trailing newline. A trailing newline produces an
        // empty row, which finishRow skips.
        finishRow()
        validate(rows, snippets)
        return rows
    }

    private fun validate(rows: List<WordRule>, snippets: Boolean) {
        requireLocalized(rows.isNotEmpty()) { uiString(R.string.ui_the_list_is_empty) }
        rows.forEachIndexed { index, rule ->
            requireLocalized(
                rule.heard.isNotBlank() &&
                    rule.heard.length <= 100 &&
                    !rule.heard.contains('\n') &&
                    !rule.heard.contains('\r')
            ) { uiString(R.string.ui_entry) + (index + 1) + uiString(R.string.ui_needs_a_single_line_shortcut_of_1_to_100_characters) }
            // Only the target text of snippets may be up to 2000 characters and span lines; the
            // shortcut is always 1 to 100 characters on one line.
            val maximum = if (snippets) 2000 else 100
            requireLocalized(
                rule.written.isNotBlank() &&
                    rule.written.length <= maximum &&
                    (snippets || (!rule.written.contains('\n') && !rule.written.contains('\r')))
            ) {
                uiString(R.string.ui_entry) + (index + 1) + uiString(R.string.ui_needs_valid_target_text_with_at_most_1_s_characters, maximum)
            }
        }
    }

    fun plan(
        existing: List<WordRule>,
        otherLibrary: List<WordRule>,
        rows: List<WordRule>,
        snippets: Boolean
    ): ImportPlan {
        validate(rows, snippets)
        // If existing holds duplicate keys, associateBy keeps the last one.
        val current = existing.associateBy { planKey(it) }
        val other = otherLibrary.map { planKey(it) }.toSet()
        val additions = mutableListOf<WordRule>()
        val conflicts = mutableListOf<String>()
        var unchanged = 0
        // For example, if existing has "Hi" mapped to "hello" and the rows are "hi" to "hello" and
        // "HI" to "hey", unchanged becomes 1 and "HI" is recorded as the conflict.
        rows.groupBy { planKey(it) }.forEach { (_, candidates) ->
            val first = candidates.first()
            val match = current[planKey(first)]
            if (match != null) {
                unchanged += candidates.count { it.written == match.written }
                candidates.firstOrNull { it.written != match.written }
                    ?.let { conflicts += it.heard }
            } else if (other.contains(planKey(first)) || !candidates.all { it.written == first.written }) {
                conflicts += first.heard
            } else {
                additions += first
                // Rows that repeat the first row of a new group count as unchanged.
                unchanged += candidates.size - 1
            }
        }
        requireLocalized(existing.size + additions.size <= 250) {
            uiString(R.string.ui_this_list_would_exceed_250_entries)
        }
        return ImportPlan(additions, unchanged, conflicts)
    }

    /**
     * Locale.ROOT keeps the case folding the same on every device locale.
     */
    private fun planKey(rule: WordRule) = rule.heard.lowercase(Locale.ROOT)
}
