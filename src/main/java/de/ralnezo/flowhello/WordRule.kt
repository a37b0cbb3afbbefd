/*
 * Holds two strings, heard and written, that are compared by value.
 */
package de.ralnezo.flowhello

data class WordRule(val heard: String, val written: String)
