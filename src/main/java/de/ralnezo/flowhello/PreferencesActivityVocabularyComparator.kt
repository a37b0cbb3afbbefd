package de.ralnezo.flowhello

// Sortiert Regeln nach dem Suchschlüssel des gehörten Worts.
class PreferencesActivityVocabularyComparator : Comparator<Any> {
    override fun compare(first: Any, second: Any): Int {
        val firstRule = first as WordRule
        val secondRule = second as WordRule
        // Orders by the search key, not the raw heard text.
        return VocabularySearch.key(firstRule.heard).compareTo(VocabularySearch.key(secondRule.heard))
    }

}
