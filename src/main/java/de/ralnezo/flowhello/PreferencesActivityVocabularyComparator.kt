package de.ralnezo.flowhello

// Sortiert Regeln nach dem Suchschlüssel des gehörten Worts.
class PreferencesActivityVocabularyComparator : Comparator<Any> {
    override fun compare(o: Any, o1: Any): Int {
        val rule = o as WordRule
        val rule1 = o1 as WordRule
        // Orders by the search key, not the raw heard text.
        return VocabularySearch.key(rule.heard).compareTo(VocabularySearch.key(rule1.heard))
    }

}
