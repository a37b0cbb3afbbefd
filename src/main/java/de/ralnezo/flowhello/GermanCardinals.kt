/*
 * Converts one German cardinal word written without spaces into its integer value, or null if the
 * whole word isn't recognised. A table built once at init covers 0 to 99. underThousand adds an
 * optional hundreds prefix to that table, and value splits on tausend, combining the parts as
 * thousands * 1000 + tail.
 */
package de.ralnezo.flowhello

/** Parses German cardinal number words up to 999999. */
object GermanCardinals {
    private val small: Map<String, Int>

    init {
        val m = mutableMapOf<String, Int>()
        val units = "null eins zwei drei vier fünf sechs sieben acht neun".split(" ")
        units.forEachIndexed { i, w -> m[w] = i }
        "zehn elf zwölf dreizehn vierzehn fünfzehn sechzehn siebzehn achtzehn neunzehn".split(' ').forEachIndexed { i, w -> m[w] = i + 10 }
        "zwanzig dreißig vierzig fünfzig sechzig siebzig achtzig neunzig".split(' ')
            .forEachIndexed { i, tens ->
                val base = (i + 2) * 10
                m[tens] = base
                for (unit in 1..9) {
                    val word = when (unit) {
                        1 -> "ein"
                        else -> units[unit]
                    }
                    // Units come before the tens joined by und, with ein for one: einundzwanzig
                    // gives 21.
                    m["${word}und$tens"] = base + unit
                }
            }
        small = m
    }

    /** Value below 1000 of a word fragment, or null if it is not one. */
    private fun underThousand(w: String): Int? {
        small[w]?.let { return it }
        val h = w.indexOf("hundert")
        if (h < 0) return null
        val hundreds = when (val pre = w.substring(0, h)) {
            "" -> 1
            else -> small[pre]?.takeIf { it in 2..9 } ?: return null
        }
        val rest = w.substring(h + "hundert".length)
        // The tail must be a table value above zero, so hundertnull gives null; zweihundertdrei
        // gives 2 * 100 + 3 = 203.
        val tail = if (rest.isEmpty()) 0 else small[rest]?.takeIf { it > 0 } ?: return null
        return hundreds * 100 + tail
    }

    fun value(word: String): Int? {
        val t = word.indexOf("tausend")
        if (t < 0) return underThousand(word)
        val thousands = when (val pre = word.substring(0, t)) {
            "" -> 1
            else -> underThousand(pre)?.takeIf { it > 0 } ?: return null
        }
        val rest = word.substring(t + "tausend".length)
        // For example, dreitausendzwölf gives 3 * 1000 + 12 = 3012, and a bare tausend gives 1000.
        val tail = if (rest.isEmpty()) 0 else underThousand(rest)?.takeIf { it > 0 } ?: return null
        return thousands * 1000 + tail
    }
}
