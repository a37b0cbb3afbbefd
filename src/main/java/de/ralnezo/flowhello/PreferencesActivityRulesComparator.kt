package de.ralnezo.flowhello

// Sortiert Regeln nach dem gehörten Wort, ohne Groß-/Kleinschreibung.
class PreferencesActivityRulesComparator : Comparator<Any> {
    override fun compare(o: Any, o1: Any): Int {
        // Non-WordRule arguments throw ClassCastException.
        val s = (o as WordRule).heard.lowercase()
        val s1 = (o1 as WordRule).heard.lowercase()
        return s.compareTo(s1)
    }

}
