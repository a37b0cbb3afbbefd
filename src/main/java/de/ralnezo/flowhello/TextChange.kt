/*
 * Holds a text's state before and after a single edit.
 */
package de.ralnezo.flowhello

data class TextChange(val before: String, val after: String)
