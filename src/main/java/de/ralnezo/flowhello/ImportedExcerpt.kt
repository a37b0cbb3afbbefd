/*
 * Holds one imported text excerpt with its timestamp, source and author.
 */
package de.ralnezo.flowhello

data class ImportedExcerpt(val at: Long, val source: String, val author: String, val text: String)
