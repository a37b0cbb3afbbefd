/*
 * Holds an import's planned outcome: rules to add, a duplicate count and conflicting entries.
 */
package de.ralnezo.flowhello

data class ImportPlan(val additions: List<WordRule>, val duplicates: Int, val conflicts: List<String>)
