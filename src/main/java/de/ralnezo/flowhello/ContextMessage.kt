/*
 * Holds a message's text, which may be null, its `top` value and its side.
 */
package de.ralnezo.flowhello

internal data class ContextMessage(val top: Int, val text: String?, val side: ContextSide)
