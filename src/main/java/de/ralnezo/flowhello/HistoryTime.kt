/*
 * Pairs wall and elapsed clock readings with a boot value for history age checks.
 */
package de.ralnezo.flowhello

data class HistoryTime(val wall: Long, val elapsed: Long, val boot: Int)
