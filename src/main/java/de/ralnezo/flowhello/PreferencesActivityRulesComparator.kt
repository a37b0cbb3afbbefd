package de.ralnezo.flowhello

// Sortiert Regeln nach dem gehörten Wort, ohne Groß-/Kleinschreibung.
class PreferencesActivityRulesComparator : Comparator<Any> {
    override fun compare(first: Any, second: Any): Int {
        // Non-WordRule arguments throw ClassCastException.
        val firstHeard = (first as WordRule).heard.lowercase()
        val secondHeard = (second as WordRule).heard.lowercase()
        return firstHeard.compareTo(secondHeard)
    }

}
