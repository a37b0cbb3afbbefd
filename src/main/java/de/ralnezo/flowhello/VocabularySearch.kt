package de.ralnezo.flowhello

import java.text.Normalizer
import java.util.Locale

object VocabularySearch {
    // Combining marks left over after NFD decomposition.
    private val accents = Regex("\\p{M}+")

    // Folds case, accents, ß and the ae/oe/ue spellings so umlaut variants match.
    fun key(text: String): String = accents.replace(Normalizer.normalize(text.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD), "")
        .replace("ß", "ss").replace("ae", "a").replace("oe", "o").replace("ue", "u")

    /**
     * An empty key matches every rule; pass a query already folded by key(), since rule texts are
     * folded here.
     */
    fun matches(rule: WordRule, queryKey: String): Boolean = queryKey.isEmpty() || key(rule.heard).contains(queryKey) || key(rule.written).contains(queryKey)
}
