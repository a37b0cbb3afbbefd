/*
 * Parses the accessibility text of a Telegram message cell into a ContextMessage. It splits the
 * body from the last "Received at" or "Sent at" delivery line (German or English), and that line
 * decides whether the message is incoming or outgoing. Only reply-count or reaction lines may
 * follow the delivery line. Cells with a second delivery line in the body, or multiline bodies
 * that start with a media or forward marker, are rejected; the rest must pass
 * ChatContext.safeBody.
 */
package de.ralnezo.flowhello

/** Recognizes stable Telegram metadata that decorates bubbles without being message content. */
internal object TelegramCellText {
    /**
     * Matches a 24-hour time, or a 12-hour time followed by AM/PM. The AM/PM may be separated by a
     * space, a no-break space or a narrow no-break space, so "9:05 PM" matches.
     */
    private const val clock = "(?:[01]?\\d|2[0-3]):[0-5]\\d(?:[ \\u00a0\\u202f]?[AP]M)?"
    private val received = Regex(
        "(?:Empfangen um (?:bearbeitet )?|Received at (?:edited )?)$clock",
        RegexOption.IGNORE_CASE,
    )
    private val sent = Regex(
        "(?:Gesendet um (?:bearbeitet )?$clock, (?:Gesehen|Noch nicht gesehen)|Sent at (?:edited )?$clock, (?:Seen|Not seen))",
        RegexOption.IGNORE_CASE,
    )
    private val count = Regex(
        "(?:Hat [0-9]{1,7} Antwort(?:en)?|Has [0-9]{1,7} repl(?:y|ies))",
    )
    private const val emoji = "[\\p{So}\\p{Sk}\\uFE0F\\u200D]{1,24}"
    private val reaction = Regex(
        "(?:Du hast mit $emoji reagiert|[\\p{L}\\p{M}\\p{N} .’'_-]{1,55} hat mit $emoji reagiert|" +
            "[0-9]{1,7} Leute haben mit $emoji reagiert|" +
            "(?:You|[\\p{L}\\p{M}\\p{N} .’'_-]{1,55}) reacted with $emoji)",
    )
    private val decoratedStart = Regex(
        "(?i)^(?:weitergeleitet|forwarded|foto|photo|video|gif|datei|file|dokument|document|" +
            "audio|sticker|umfrage|poll|contact|kontakt|voice message|sprachnachricht)(?:\\s|[,:.]|$).*",
    )

    /**
     * Traced example: "Hi there\nReceived at 10:15" gives deliveryIndex 1 and suffixLines 1, so
     * the body is "Hi there" and the side is INCOMING.
     */
    fun parse(value: CharSequence?, top: Int, plainMultiline: Boolean): ContextMessage? {
        if (value == null || value.length > 1056) return null
        val lines = value.toString().trimEnd().lines()
        val deliveryIndex = lines.indexOfLast { side(it) != null }

        // suffixLines counts the delivery line itself, so at most two trailing lines are allowed.
        // A deliveryIndex of -1 (no delivery line) or 0 (no body before it) is rejected.
        val suffixLines = lines.size - deliveryIndex
        if (deliveryIndex < 1 || suffixLines > 3) return null
        if (lines.drop(deliveryIndex + 1).any { !count.matches(it) && !reaction.matches(it) }) return null

        val body = lines.take(deliveryIndex).joinToString("\n").trim()
        // Reject bodies that contain another delivery line.
        if (body.lines().any { side(it) != null }) return null
        val singleLine = !body.contains('\n')
        // A multiline body is kept only when the caller allows plain multiline text and its first
        // line is not a media or forward marker.
        if (!singleLine &&
            (!plainMultiline || decoratedStart.matches(body.lineSequence().first()))
        ) return null
        val content = ChatContext.safeBody(body) ?: return null
        // The non-null assertion holds because deliveryIndex was found by side returning non-null.
        return ContextMessage(top, content, side(lines[deliveryIndex])!!)
    }

    private fun side(line: String) = when {
        received.matches(line) -> ContextSide.INCOMING
        sent.matches(line) -> ContextSide.OUTGOING
        else -> null
    }
}
