/*
 * Detects three style traits in a message (a blank line after the opening greeting, a final
 * period, and the closing formula) and rewrites new text toward traits learned from earlier
 * samples. traits extracts the traits, and stats aggregates samples per effect. apply computes
 * stats separately for the chat, app and category scopes, takes the first scope that has a
 * preference for each effect, and edits the text in this order: gap, then period, then farewell.
 * The regexes are immutable shared state, and apply reuses the greeting and farewell patterns to
 * locate the spans it replaces.
 */
package de.ralnezo.flowhello

/**
 * Leitet Stilmerkmale (Begrüßungsabstand, Schlusspunkt, Grußformel) aus Nachrichten ab
 * und wendet gelernte Präferenzen an.
 *
 * Concurrency: zustandslos.
 *
 * Limitations: Grenzfälle bleiben neutral statt falsch zu raten.
 *
 * Übersicht der AdaptiveStyle-Funktionen:
 *  - traits Ermittelt verwertbare Merkmale einer Nachricht.
 *  - stats Berechnet Trefferraten inklusive stabiler Grußformel (mindestens 5 Proben, 80 %).
 *  - apply Wendet nur eindeutige Präferenzen an.
 */
object AdaptiveStyle {

    /**
     * The last word must be two or more letters, optionally followed by one period, so digits or
     * other punctuation make period() return null.
     */
    private val lastWord = Regex("""[\p{L}]{2,}\.?""")
    private val prose = Regex("""[\p{L}]{2,}""")
    /**
     * Lower-cased abbreviations whose period belongs to the word; they are compared after one
     * trailing period is removed, so they give no period signal.
     */
    private val reserved =
        setOf("dr", "prof", "bzw", "usw", "etc", "mr", "mrs", "vs", "ca", "inkl", "ggf", "st", "nr", "z.b", "bspw")
    /**
     * Anchored at the text start: a salutation, up to four name words, a comma or exclamation
     * mark, then one line break plus an optional blank line as group 1, followed by a letter. For
     * example, "Hallo Anna,\n\nich" captures "\n\n".
     */
    private val greeting = Regex(
        """(?i)\A(?:hallo|hi|hey|liebe[rn]?|guten (?:tag|morgen|abend)|hello|dear)(?:[ \t]+[\p{L}][\p{L}’'-]*){0,4}[,!](\r?\n(?:[ \t]*\r?\n)?)(?=\p{L})"""
    )
    /**
     * Group 1 is the closing formula on the final line, optionally followed by one or two
     * capitalized name words on the same or the next line, with only spaces or tabs after them.
     */
    private val farewell = Regex(
        """\r?\n(LG|Viele Grüße|Beste Grüße)(?:,?(?: |\r?\n)\p{Lu}[\p{L}’'-]*(?: \p{Lu}[\p{L}’'-]*)?)?[ \t]*\z"""
    )

    /**
     * Ob der Text mit einem Punkt endet; null, wenn weniger als zwei Wörter vorliegen oder das
     * letzte Wort eine Abkürzung oder ganz in Großbuchstaben geschrieben ist.
     */
    private fun period(text: String): Boolean? {
        val text = text.trimEnd()
        // Splits only on spaces and newlines, so a tab stays inside the word and makes lastWord
        // fail.
        val word = text.substringAfterLast(' ').substringAfterLast('\n')
        if (prose.findAll(text).take(2).count() < 2 || !lastWord.matches(word)) return null
        val base = word.removeSuffix(".")
        // All-caps words such as "OK." give no signal; the uppercase test also holds for letters
        // without case.
        if (base == base.uppercase() || base.lowercase() in reserved) return null
        return text.endsWith('.')
    }

    fun traits(text: String): AdaptiveTraits {
        val span = text.trim()
        // Lernsignale nur bei plausibler Textlänge.
        if (span.length !in 6..2000) return AdaptiveTraits(null, null)
        // Zitierte Inhalte (Zeilen mit ">" oder Anführungszeichen) liefern keine Merkmale.
        if (text.lines().any { it.trimStart().startsWith(">") }) return AdaptiveTraits(null, null)
        if (text.any { it in "\"„“”«»" }) return AdaptiveTraits(null, null)
        // Counting newlines in group 1 gives two for a blank line (gap true) and one otherwise
        // (gap false); gap is null when no greeting matches.
        val gap = greeting.find(text)?.groupValues?.get(1)
        val form = farewell.find(text)?.groupValues?.get(1)
        // The period is judged only without a farewell, because otherwise the text ends in the
        // farewell line.
        return AdaptiveTraits(
            period = if (form == null) period(text) else null,
            gap = gap?.count { it == '\n' }?.let { it == 2 },
            form = form,
        )
    }

    fun stats(rows: List<AdaptiveSample>): List<AdaptiveEffectStat> {
        // Raw dictation samples are left out of the farewell-form counts.
        val active = rows.filter { it.source != AdaptiveSource.RAW_DICTATION }
        return AdaptiveEffect.entries.map { effect ->
            if (effect == AdaptiveEffect.GREETING_FORM) {
                val values = active.mapNotNull { it.traits.form }
                val tally = values.groupingBy { it }.eachCount().maxByOrNull { it.value }
                // At least five forms are required, and the top form must reach 80 %. Four of five
                // passes (20 >= 20), and three of four fails the size check.
                val preferred = tally?.takeIf { values.size >= 5 && it.value * 5 >= values.size * 4 }?.key
                AdaptiveEffectStat(effect, values.size, tally?.value ?: 0, preferred)
            } else {
                val values = rows.mapNotNull { it.traits.value(effect) }
                AdaptiveEffectStat(effect, values.size, values.count { it })
            }
        }
    }

    fun apply(text: String, leaf: AdaptiveLeaf, rows: List<AdaptiveSample>): String {
        val current = traits(text)
        if (current.empty) return text
        var out = text
        // Scopes are ordered chat, app, category, and null ids are skipped; each scope's stats
        // come only from rows whose leaf.directId equals that id.
        val effective = listOfNotNull(leaf.chatId, leaf.appId, leaf.categoryId)
            .map { id -> stats(rows.filter { it.leaf.directId == id }) }
        preference(effective, AdaptiveEffect.GREETING_GAP)?.let { wanted ->
            if (current.gap == null || wanted == current.gap) return@let
            val gap = greeting.find(out) ?: return@let
            // Keeps the text's own line-break style when rewriting the gap.
            val linebreak = if ("\r\n" in gap.groupValues[1]) "\r\n" else "\n"
            out = out.replaceRange(gap.groups[1]!!.range, if (wanted) "$linebreak$linebreak" else linebreak)
        }
        preference(effective, AdaptiveEffect.FINAL_PERIOD)?.let { wanted ->
            if (current.period != null && wanted != current.period) {
                // The period is inserted or removed before any trailing whitespace. When removing,
                // current.period is true, so the character at end - 1 is the period.
                val end = out.trimEnd().length
                out = if (wanted) {
                    out.substring(0, end) + "." + out.substring(end)
                } else {
                    out.removeRange(end - 1, end)
                }
            }
        }
        // The first scope with a stable preferred form wins.
        val wantedForm = effective.firstNotNullOfOrNull { stats -> stats.first { it.effect == AdaptiveEffect.GREETING_FORM }.preferredForm }
        if (current.form != null && wantedForm != null && current.form != wantedForm) {
            // If the farewell cannot be found, the edits already made are kept.
            val match = farewell.find(out)?.groups?.get(1) ?: return out
            out = out.replaceRange(match.range, wantedForm)
        }
        return out
    }

    /**
     * Narrower scopes override broader ones, because the first non-null learned value is taken.
     */
    private fun preference(lists: List<List<AdaptiveEffectStat>>, effect: AdaptiveEffect): Boolean? =
        lists.firstNotNullOfOrNull { stats -> stats.first { it.effect == effect }.learned }
}
