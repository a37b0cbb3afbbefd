package de.ralnezo.flowhello

/**
 * Replaces a value that is directly followed by a spoken correction cue
 * (such as "nein") and a new value with the new value.
 */
object DirectCorrection {
    private val amount = "\\d+(?:[.,:]\\d+)*|\\p{L}*(?:eins|zwei|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf|zwölf|zig|ßig|hundert|tausend)"
    private val time = "(?:$amount)\\s+Uhr"
    private val weekday = "(?:Montag|Dienstag|Mittwoch|Donnerstag|Freitag|Samstag|Sonnabend|Sonntag)"
    private val cue = "(?:nein|ich\\s+meine|ich\\s+meinte|besser\\s+gesagt|entschuldigung)"
    private val cueWord = Regex("""\b$cue\b""", RegexOption.IGNORE_CASE)
    private val quotations = setOf('"', '„', '“', '”', '»', '«', '‚', '‘', '’', '‹', '›')
    private val replacements = listOf(amount, time, weekday).map { value ->
        Regex(
            "\\b(" + value + ")[,\\s]+" + cue + "[,\\s]+(?:(am|um)\\s+)?(" + value + ")\\b",
            RegexOption.IGNORE_CASE
        )
    }

    fun apply(text: String): String? {
        if (text.firstOrNull()?.isUpperCase() != true || text.last() !in ".!?" || text.any(quotations::contains)) {
            return null
        }
        if (cueWord.findAll(text).take(2).count() != 1) return null
        val match = replacements.firstNotNullOfOrNull { replacement -> replacement.find(text) } ?: return null
        val lead = match.groupValues[2]
        // A spoken "am"/"um" must repeat the word right before the corrected value.
        if (lead.isNotEmpty() && !lead.equals(
                text.substring(0, match.range.first).trimEnd().takeLastWhile(Char::isLetter),
                ignoreCase = true
            )
        ) return null
        return text.replaceRange(match.range, match.groupValues[3])
    }
}
