/*
 * Immutable single line, a timestamp with its text.
 */
package de.ralnezo.flowhello

data class ChatMemoryLine(val at: Long, val text: String)
