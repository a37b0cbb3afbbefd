/*
 * Turns raw dictated text into finished text, and derives correction rules from user edits.
 * difference compares a heard text with its edited version word by word and returns a WordRule
 * only when the changed middle is short. apply returns a snippet outright when the whole utterance
 * matches it. Otherwise it makes one combined regex pass that keeps URLs and addresses, replaces
 * rule phrases, drops fillers and converts hashtags or casual words, then fixes end punctuation
 * per WritingStyle.
 */
package de.ralnezo.flowhello

object WritingRules {

    // --- Protected spans: never execute rules / fillers / hashtags inside these ---
    private const val word = """[\p{L}\p{M}\p{N}_]"""
    /**
     * Matches a scheme URL or any token containing @, so the replace pass and the end punctuation
     * logic leave such tokens untouched.
     */
    private val protectedSpan = """\S+://\S+|\S*@\S+"""

    private val hashtags = Regex("""(?i)hashtag\s+$word+""")

    // --- Relaxed style: a small, conservative set of standalone German/English
    // words. All-uppercase matches keep their case, others are lowercased. ---
    private const val casualWords =
        "ich|wir|du|ihr|das|es|hallo|hey|danke|super|bitte|gerne|bis|" +
        "you|we|the|hello|thanks|please|see|great"

    // Enthusiastic style: positive wording turns the final period into "!", negative wording prevents it.
    private val positive =
        Regex("""(?i)\b(?:danke|dankeschön|super|klasse|toll|freue|großartig|thanks|great|excellent|excited|love)\b""")
    private val negative =
        Regex("""(?i)\b(?:nicht|kein\w*|leider|schade|nein|never|not|sorry|unfortunately)\b""")

    /** Returns a rule for a short changed phrase between the two texts, or null. */
    fun difference(before: String, after: String): WordRule? {
        val a = differenceParts(before)
        val b = differenceParts(after)
        var preservedPrefix = 0
        while (preservedPrefix < minOf(a.size, b.size)
            && a[preservedPrefix] == b[preservedPrefix]
        ) preservedPrefix++
        var beforeTail = a.size
        var afterTail = b.size
        // Tails stop at the prefix so shared words are not counted twice: "a a" versus "a" gives
        // prefix 1 and an empty changed part for the second text, so the result is null.
        while (beforeTail > preservedPrefix
            && afterTail > preservedPrefix
            && a[beforeTail - 1] == b[afterTail - 1]
        ) {
            beforeTail--
            afterTail--
        }

        val changedBefore = a.subList(preservedPrefix, beforeTail)
        val changedAfter = b.subList(preservedPrefix, afterTail)
        // Edge punctuation is stripped, so "Haus." versus "Haus" ends up equal and yields null.
        fun fragment(parts: List<String>): String = parts.joinToString(" ").trim('.', ',', '!', '?')

        // Each changed part must be 1 to 5 words, e.g. "ich gehe nach haus" to "ich gehe nach
        // Hause" keeps three prefix words and gives the rule haus to Hause.
        if (changedBefore.size !in 1..5 || changedAfter.size !in 1..5) return null
        val heard = fragment(changedBefore)
        val written = fragment(changedAfter)
        if (heard == written || heard.isBlank() || written.isBlank() ||
            maxOf(heard.length, written.length) > 80
        ) return null
        return WordRule(heard, written)
    }

    fun apply(raw: String, words: List<WordRule>, snippets: List<WordRule>,
              removeFillers: Boolean, style: WritingStyle,
              subject: Boolean, inlineSnippets: Boolean = false,
              language: TextLanguage = TextLanguage.GERMAN): String {
        var s = raw.trim()
        // Trailing sentence marks are ignored, so "Meine Adresse." still matches a snippet heard
        // as "Meine Adresse".
        val utterance = s.trimEnd('.', '!', '?').trimEnd()
        snippets.firstOrNull { it.heard.equals(utterance, ignoreCase = true) }?.let {
            return it.written
        }
        val ruleSet = if (inlineSnippets) words + snippets else words
        val rules = ruleSet.filter { it.heard.isNotBlank() }
            .associateBy { it.heard.lowercase() }
        // Sorted longest first because regex alternation takes the first alternative that matches,
        // so "guten morgen" wins over "guten".
        val terms = rules.keys.sortedByDescending { it.length }
            .joinToString("|") { Regex.escape(it) }
        val filler = when (language) {
            TextLanguage.GERMAN -> "äh|ähm|hm"
            TextLanguage.ENGLISH -> "um|uh"
            TextLanguage.UNDETERMINED -> "äh|ähm|hm|uh"
        }

        // The safe group comes first, so at a URL or address the whole token is consumed and
        // returned unchanged.
        val parts = mutableListOf("(?<safe>$protectedSpan)")
        if (terms.isNotEmpty()) parts += "(?<!$word)(?<term>" + terms + ")(?!$word)"
        // Removes a leading comma and spaces and a trailing comma together with the filler: "Ja,
        // äh, gut" becomes "Ja gut".
        if (removeFillers) parts += ",?\\s*(?<!$word)(?:" + filler + ")(?=[,.!?]?(?:\\s|$)),?"
        if (style == WritingStyle.SOCIAL) {
            // The (?i) prefix is dropped because the combined regex already ignores case.
            parts += "(?<tag>${hashtags.pattern.removePrefix("(?i)")})"
        }
        if (style == WritingStyle.RELAXED) {
            parts += """(?<![\p{L}\p{M}\p{N}_])(?<relax>$casualWords)(?![\p{L}\p{M}\p{N}_])"""
        }

        var removedFiller = false
        // One pass means replaced text is never matched again.
        s = Regex(parts.joinToString("|"), RegexOption.IGNORE_CASE).replace(s) { match ->
            when {
                match.groups["safe"] != null -> match.value
                terms.isNotEmpty() && match.groups["term"] != null ->
                    rules.getValue(match.value.lowercase()).written
                style == WritingStyle.SOCIAL && match.groups["tag"] != null ->
                    "#" + match.value.drop(7).trimStart()
                style == WritingStyle.RELAXED && match.groups["relax"] != null ->
                    if (match.value == match.value.uppercase()) match.value else match.value.lowercase()
                else -> { removedFiller = true; "" }
            }
        }.trim()

        if (s.isBlank()) return ""
        // "Äh." leaves only "." and so yields an empty result.
        if (removedFiller && s.all { it in ".,!? " }) return ""
        if (style == WritingStyle.ORIGINAL || subject) return s

        val finalWord = s.substringAfterLast(' ')
        // Tokens with an inner dot, an ellipsis, URLs and addresses keep their final punctuation.
        val finalAtomic = finalWord.matches(Regex("""\S+\.\S+""")) || s.endsWith("..") || finalWord.run {
            contains("://") || contains('@')
        }
        return when (style) {
            WritingStyle.CASUAL, WritingStyle.SOCIAL, WritingStyle.RELAXED -> {
                if (finalAtomic) s else s.removeSuffix(".")
            }
            WritingStyle.ENTHUSIASTIC -> {
                // Text after the last sentence mark, ignoring marks at the very end.
                val lastSentence = s.trimEnd('.', '!', '?')
                    .substringAfterLast('.')
                    .substringAfterLast('?')
                    .substringAfterLast('!')
                if (!s.endsWith('?') && !finalAtomic && !finalWord.contains('@') && !finalWord.contains("://")) {
                    when {
                        s.endsWith("!") -> s.trimEnd('!') + "!"
                        // "Danke für alles." becomes "Danke für alles!", while "Leider nicht
                        // super." keeps its period.
                        Regex(protectedSpan).replace(lastSentence, "").contains(positive)
                            && !lastSentence.contains(negative)
                            && (s.endsWith('.') || s.last().isLetterOrDigit()) ->
                            s.removeSuffix(".") + "!"
                        s.last().isLetterOrDigit() -> s + "."
                        else -> s
                    }
                } else s
            }
            // Appends a period only after a letter or digit, and not after a URL or address.
            WritingStyle.BUSINESS ->
                if (s.lastOrNull()?.isLetterOrDigit() == true && !finalWord.run {
                        contains("://") || contains('@')
                    }) "$s." else s
            else -> s
        }
    }

    /**
     * Blank input yields one empty part, which later fails the isBlank check in difference.
     */
    private fun differenceParts(s: String) = s.trim().split(Regex("""\s+"""))
}
