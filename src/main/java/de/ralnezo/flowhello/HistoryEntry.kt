/*
 * Value record for one history item, stored by position in HistoryCipher.
 */
package de.ralnezo.flowhello

data class HistoryEntry(
    val id: String, val text: String, val app: String, val time: HistoryTime,
    val server: Boolean, val edit: String, val finishMs: Long,
)
