package de.ralnezo.flowhello

/**
 * AdaptiveTicket beschreibt einen Lernauftrag: Ort, Quelle, Revision, Erzeugungszeitpunkt
 * und ein optionales Ereignis. Enthält keinen Nachrichtentext.
 */
class AdaptiveTicket internal constructor(
    internal val leaf: AdaptiveLeaf,
    internal val source: AdaptiveSource,
    internal val revision: Long,
    internal val born: Long,
    internal val event: String?,
)
