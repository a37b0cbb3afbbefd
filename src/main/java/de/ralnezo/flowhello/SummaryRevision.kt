package de.ralnezo.flowhello

/** Eine Revision einer Zusammenfassungs-Eingabe: Zeitpunkt und Text. */
data class SummaryRevision(val at: Long, val text: String)
