package de.ralnezo.flowhello

/**
 * Ablehnung eines Vorschlags, der geschützte Fakten verändert;
 * das Original bleibt erhalten.
 */
internal class TextProposalRejected(val proposal: String) : IllegalArgumentException(
    "Vorschlag verändert geschützte Fakten. Original beibehalten."
)
