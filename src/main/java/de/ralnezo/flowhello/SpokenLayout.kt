package de.ralnezo.flowhello

import java.util.Locale

/** Converts spoken line, paragraph and numbered-list commands into layout.
 *  German and English commands are recognized; an undetermined language
 *  leaves the text unchanged. */
object SpokenLayout {
    /**
     * The order matters: a word's index plus one is its number, e.g. "drei" at index 2 means 3.
     */
    private val numberWords = listOf(
        "eins", "zwei", "drei", "vier", "fünf",
        "sechs", "sieben", "acht", "neun", "zehn",
    )
    // German list marker: "Punkt" followed by a number 1–10 in digits or
    // words, with an optional colon.
    private val marker = Regex(
        "(?i)\\bPunkt\\s+(10|[1-9]|\\Q${numberWords.joinToString("\\E|\\Q")}\\E)\\b\\s*:?[ \\t]*"
    )
    private val enNumbers = listOf(
        "one", "two", "three", "four", "five",
        "six", "seven", "eight", "nine", "ten",
    )
    // English list marker: "list item" or "numbered item" followed by a
    // number 1–10 in digits or words, with an optional colon.
    private val enMarker = Regex(
        "(?i)\\b(?:list item|numbered item)[ \\t]+" +
            "(10|[1-9]|${enNumbers.joinToString("|")})\\b[ \\t]*:?[ \\t]*"
    )
    /** German line/paragraph command: either prefixed with "Sprachbefehl",
     *  or standing alone at the start of the text or after punctuation and
     *  followed by punctuation or the end. Midsentence commands stay literal
     *  text. */
    private val lineCommand = Regex(
        "(?i)(?:[ \\t]*\\bSprachbefehl[ \\t]+" +
            "(neue Zeile|neuer Absatz)\\b" +
            "(?:[ \\t]*[,.;:!?])?[ \\t]*|" +
            "(?:^|(?<=[,.;:!?]))[ \\t]*" +
            "(neue Zeile|neuer Absatz)\\b" +
            "[ \\t]*(?:[,.;:!?][ \\t]*|\$))")
    /** English line/paragraph command with the same boundary rules as the
     *  German commands above, prefixed with "voice command" or standing
     *  alone between punctuation. */
    private val enBreak = Regex(
        "(?i)(?:[ \\t]*\\bvoice command[ \\t]+" +
            "(new line|new paragraph)\\b" +
            "(?:[ \\t]*[,.;:!?])?[ \\t]*|" +
            "(?:^|(?<=[,.;:!?]))[ \\t]*" +
            "(new line|new paragraph)\\b" +
            "[ \\t]*(?:[,.;:!?][ \\t]*|\$))")

    /**
     * URLs, email addresses and quoted spans. A single quote counts only when no letter touches it
     * outside, so an apostrophe inside a word such as "don't" does not open a quote.
     */
    private val literal =
        "(?:https?://|www\\.)\\S+" +
            "|[\\w.+%-]+@[\\w.-]+\\.[\\p{L}]{2,}" +
            "|„[^“]*“|“[^”]*”|\"[^\"]*\"|»[^«]*«|«[^»]*»" +
            "|‘[^’]*’|(?<!\\p{L})'[^'\\n]+'(?!\\p{L})"
    private val literalRegex = Regex(literal, RegexOption.IGNORE_CASE)
    /**
     * A numbered item is "1." or "1)" at the start of any line, followed by a space or tab.
     */
    private val listItem = Regex("(?m)^\\s*(\\d+)[.)][ \\t]+")
    private val lexicalToken = Regex("[\\p{L}\\p{M}\\p{N}]+")

    /**
     * Drops list numbers, punctuation and case, so "1. Milch\n2. Brot" and "Milch, Brot" both give
     * [milch, brot].
     */
    private fun content(text: String) =
        lexicalToken.findAll(
            text.replace(listItem, "").lowercase(Locale.ROOT)
        ).map { it.value }.toList()

    /** Applies spoken layout to an edited dictation, falling back to the
     *  layout of the raw transcript when the edit lost that layout but kept
     *  the same words. */
    fun fromDictation(
        raw: String,
        edited: String,
        vocabulary: List<String>,
        language: TextLanguage = TextLanguage.GERMAN,
        forStyle: Boolean = false,
    ): String {
        if (forStyle || language == TextLanguage.UNDETERMINED) return edited
        val layoutRaw = apply(raw, vocabulary, language)
        // An unchanged edit needs no comparison; the raw layout is the result.
        if (raw == edited) return layoutRaw
        val editedLayout = apply(edited, vocabulary, language)
        // The raw transcript had no spoken commands, so there is no layout to restore.
        if (layoutRaw == raw) return editedLayout
        val breaks = layoutRaw.count { it == '\n' }
        val paragraphs = layoutRaw.split("\n\n").size
        val markerSequence = listItem.findAll(layoutRaw)
            .map { it.groupValues[1] }.toList()
        val editedMarkers = listItem.findAll(editedLayout)
            .map { it.groupValues[1] }.toList()
        // The edit counts as keeping the layout when it has at least as many line breaks and
        // paragraphs, and the same numbering whenever the raw text had a list. For "A\n\nB" that
        // means at least 2 breaks and 2 paragraphs.
        val restoresLayout =
            editedLayout.count { it == '\n' } >= breaks &&
                editedLayout.split("\n\n").size >= paragraphs &&
                (markerSequence.isEmpty() || markerSequence == editedMarkers)
        if (restoresLayout) return editedLayout
        // The raw layout is used only when the edit kept the same words in the
        // same order; changed wording keeps the edited text.
        return if (content(layoutRaw) != content(editedLayout)) editedLayout
        else layoutRaw
    }

    /** Turns spoken line, paragraph and numbered-list commands into layout;
     *  protected literals and vocabulary terms are left untouched. */
    fun apply(
        text: String,
        vocabulary: List<String>,
        language: TextLanguage = TextLanguage.GERMAN,
    ): String {
        if (language == TextLanguage.UNDETERMINED) return text
        val useEnglish = language == TextLanguage.ENGLISH
        // Cheap prefilter: without a cue word no regex work is done. "new " also covers "new line"
        // and "new paragraph".
        val commandCue = if (useEnglish)
            text.contains("new ", ignoreCase = true) ||
                text.contains("item ", ignoreCase = true)
        else text.contains("punkt", ignoreCase = true) ||
                text.contains("zeile", ignoreCase = true) ||
                text.contains("absatz", ignoreCase = true)
        if (!commandCue) return text
        // Vocabulary terms, longest first, are protected like literals so
        // commands inside them stay text.
        val terms = vocabulary
            .asSequence()
            .filter(String::isNotBlank)
            .distinct()
            .sortedByDescending(String::length)
            .toList()
        val protectedRegex = if (terms.isEmpty()) literalRegex else
            Regex(
                "$literal|(?<![\\p{L}\\p{N}_])(?:" +
                    terms.joinToString("|", transform = Regex::escape) +
                    ")(?![\\p{L}\\p{N}_])",
                RegexOption.IGNORE_CASE,
            )
        val protectedRanges = protectedRegex.findAll(text)
            .map(MatchResult::range).toList()
        // Inclusive ranges overlap when each one starts before or at the other's end.
        fun permitted(range: IntRange) = protectedRanges.none {
            range.first <= it.last && it.first <= range.last
        }
        val replacements = ArrayList<Pair<IntRange, String>>()
        for (match in (if (useEnglish) enBreak else lineCommand).findAll(text)) {
            if (!permitted(match.range)) continue
            // Only one of the two alternatives takes part in a match; the other group is empty.
            val whole = match.groupValues[1].ifEmpty { match.groupValues[2] }
            val breakText = if (
                whole.endsWith(if (useEnglish) "paragraph" else "absatz", true)
            ) "\n\n" else "\n"
            replacements += match.range to breakText
        }
        val explicit = (if (useEnglish) enMarker else marker)
            .findAll(text).filter { permitted(it.range) }.toList()
        // Requiring a second match keeps a single ordinary-language
        // occurrence literal; real enumerated lists naturally have at least two.
        if (explicit.size >= 2 && explicit.withIndex().all { (index, match) ->
            val expected = index + 1
            val previous = text.substring(0, match.range.first)
                .trimEnd().lastOrNull()
            val word = match.groupValues[1].lowercase(Locale.ROOT)
            val number = word.toIntOrNull()
                ?: ((if (useEnglish) enNumbers else numberWords)
                    .indexOf(word) + 1)
            if (number != expected || previous != null &&
                previous !in ".,:;!?\n"
            ) return@all false
            val end = explicit.getOrNull(index + 1)?.range?.first
                ?: text.length
            text.substring(match.range.last + 1, end)
                .any(Char::isLetterOrDigit)
        }) for ((index, match) in explicit.withIndex()) {
            // Takes in the spaces before a marker and, for later items, one separating comma,
            // semicolon or period. "Einkauf: Punkt eins Milch, Punkt zwei Brot" becomes
            // "Einkauf:\n1. Milch\n2. Brot".
            var start = match.range.first
            while (start > 0 && text[start - 1] in " \t") start--
            if (index > 0 && start > 0 && text[start - 1] in ",;.") start--
            val prefix =
                if (start == 0 || text[start - 1] == '\n') "" else "\n"
            replacements += start..match.range.last to
                "$prefix${index + 1}. "
        }
        if (replacements.isEmpty()) return text
        replacements.sortBy { it.first.first }
        // If a line command and a list marker overlap, all replacements are dropped and the text
        // is returned unchanged.
        if (replacements.zipWithNext()
                .any { (left, right) -> left.first.last >= right.first.first }
        ) return text
        val result = StringBuilder()
        var index = 0
        // index is the first character not yet copied, so the text between replacements is kept as
        // it is.
        for ((range, replacement) in replacements) {
            result.append(text, index, range.first).append(replacement)
            index = range.last + 1
        }
        return result.append(text, index, text.length).toString()
    }
}
