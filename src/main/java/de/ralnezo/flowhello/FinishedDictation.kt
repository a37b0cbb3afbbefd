/*
 * Holds a dictation's raw text, optional refinement and reuse flag.
 */
package de.ralnezo.flowhello

data class FinishedDictation(val raw: String, val edited: Refinement?, val reused: Boolean = false)
