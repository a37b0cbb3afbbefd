/*
 * Holds refined text with its outcome and an optional source name.
 */
package de.ralnezo.flowhello

data class Refinement(
    val text: String,
    val status: RefinementStatus,
    val sourceName: String? = null,
)
