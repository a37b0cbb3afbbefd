/*
 * Holds per-request reply settings, and directive turns them into German instruction text for the
 * model.
 */
package de.ralnezo.flowhello

data class ReplyConfiguration(
    val length: String = "short",
    val intensity: Int = 1,
    val boundaries: String = "",
    val examples: List<String> = emptyList(),
    val variant: Int = 0,
) {
    /**
     * Any length other than detailed or balanced, including the default short, yields the
     * two-sentence limit.
     */
    fun directive(): String = buildString {
        append(
            when (this@ReplyConfiguration.length) {
                "detailed" -> "Antworte bei Bedarf in bis zu vier kurzen Sätzen. "
                "balanced" -> "Antworte in zwei bis drei kurzen Sätzen. "
                else -> "Antworte in höchstens zwei kurzen Sätzen. "
            }
        )
        // Clamped, so an intensity of 5 reads as 3 of 3 and -1 reads as 0.
        append("Tonintensität ${intensity.coerceIn(0, 3)} von 3. ")
        if (boundaries.isNotBlank()) {
            append("Beachte die vom Nutzer gesetzten Grenzen: ${ReplyPolicy.quoted(boundaries.take(500))}. ")
        }
        // Variant 1 asks for Alternative 2, treating variant 0 as the first draft.
        if (variant > 0) {
            append("Formuliere eine eigenständige Alternative ${variant + 1}; ändere Perspektive und Wortwahl, aber keine Fakten oder Absicht. ")
        }
        if (examples.isNotEmpty()) {
            append(
                "Nutze ausschließlich Ausdrucksweise und Satzbau dieser bestätigten eigenen Schreibbeispiele. " +
                    "Übernimm daraus niemals Namen, Fakten, Zusagen oder Erlebnisse: "
            )
            // Only the first two examples are used, each cut to 250 characters before quoting.
            for (example in examples.take(2)) append(ReplyPolicy.quoted(example.take(250))).append(' ')
        }
    }
}
