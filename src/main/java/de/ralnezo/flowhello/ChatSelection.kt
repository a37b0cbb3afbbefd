/*
 * Immutable value carrying selected chat messages plus quoting and truncation flags.
 */
package de.ralnezo.flowhello

data class ChatSelection(
    val messages: List<String>,
    val quoted: Boolean = false,
    val quoteNode: Int? = null,
    val possiblyTruncated: Boolean = false,
)
