/*
 * Decides whether a proposed rewrite may replace the original. Numbers and day words must all be
 * kept, and new ones may come only from the original or instruction; negations and uncertainty
 * words must survive, and links or email addresses must occur in the original or instruction.
 */
package de.ralnezo.flowhello

object TransformationGuard {
    /**
     * Letter runs or digit groups with dot or comma separators, e.g. "3,5" or "1.000".
     */
    private val token = Regex("\\p{L}+|\\d+(?:[.,]\\d+)*")
    // Removes list numbering when the lines are numbered 1..n in order, so it is not counted as a fact.
    private fun factualText(text: String): String {
        // Line-start numbers of one or two digits plus "." or ")" and spaces, unless a month
        // follows, so "3. März" stays a date; the atomic group stops backtracking around the
        // lookahead.
        val numbered = Regex("(?m)^\\s*(\\d{1,2})[.)](?>[ \\t]+)(?!Januar\\b|Februar\\b|M\\u00e4rz\\b|April\\b|Mai\\b|Juni\\b|Juli\\b|August\\b|September\\b|Oktober\\b|November\\b|Dezember\\b|January\\b|February\\b|March\\b|May\\b|June\\b|July\\b|October\\b|December\\b)", RegexOption.IGNORE_CASE)
        val matches = numbered.findAll(text).toList()
        // Lines numbered 1, 2 give [1, 2] equal to 1..2 and are stripped; 1, 3 or a single item
        // stay.
        if (matches.size < 2 || matches.map { it.groupValues[1].toInt() } != (1..matches.size).toList()) return text
        return numbered.replace(text, "")
    }
    /**
     * Maps "zero" to 0 up to "twenty" to 20.
     */
    private val english = "zero one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty".split(' ').withIndex().associate { it.value to it.index }
    /**
     * German and English words share a key, e.g. "montag" and "monday" both become "day:0", so
     * translations keep counts.
     */
    private val days = listOf("montag|monday","dienstag|tuesday","mittwoch|wednesday","donnerstag|thursday","freitag|friday","samstag|saturday","sonntag|sunday","heute|today","morgen|tomorrow","gestern|yesterday").withIndex().flatMap { (i,v)->v.split('|').map{it to "day:$i"} }.toMap()
    private val negative = setOf("nicht","nein","kein","keine","keinen","keinem","keiner","keines","niemals","nie","not","no","never","cannot","unable","unavailable","neither")
    private val uncertain = setOf("vielleicht","eventuell","möglicherweise","vermutlich","wahrscheinlich","maybe","perhaps","possibly","probably","might")
    private val address = Regex("(?i)https?://\\S+|[\\w.+-]+@[\\w.-]+")
    // Counts numbers and day references, which a proposal must keep and must not invent.
    private fun facts(text: String): Map<String, Int> {
        val factual = factualText(text)
        return token.findAll(factual.lowercase()).mapNotNull { match ->
            val word = match.value
            // Commas become dots, so "3,5" and "3.5" both give "number:3.5"; spelled numbers join
            // the same keys.
            when { word.first().isDigit() -> "number:${word.replace(',', '.')}"; GermanCardinals.value(word) != null -> "number:${GermanCardinals.value(word)}"; english[word] != null -> "number:${english[word]}"; days[word] != null -> days[word]; else -> null }
        }.groupingBy { it }.eachCount()
    }
    private fun any(text: String, values: Set<String>) = token.findAll(text.lowercase()).any { it.value in values }

    fun accepts(original: String, proposal: String, instruction: String = ""): Boolean {
        val source = facts(original)
        val allowed = facts("$original $instruction")
        val inserted = facts(proposal)
        // Original "2 Äpfel am Montag" needs at least one "number:2" and one "day:0" in the
        // proposal.
        if (source.any { (key, count) -> (inserted[key] ?: 0) < count }) return false
        // Extras beyond original plus instruction fail, so the instruction can permit a new
        // number.
        if (inserted.any { (key, count) -> count > (allowed[key] ?: 0) }) return false
        // Only presence is checked: one negation anywhere in the proposal suffices.
        if (any(original, negative) && !any(proposal, negative)) return false
        if (any(original, uncertain) && !any(proposal, uncertain)) return false
        val originalText = "$original $instruction"
        // Trailing punctuation is trimmed and matching ignores case; a proposal without addresses
        // passes.
        return address.findAll(proposal).all { originalText.contains(it.value.trimEnd('.', ',', ';', ':', '!', '?', ')'), true) }
    }
}
