package de.ralnezo.flowhello

/** Zugangsstufen der Antwortfunktion. */
enum class ReplyAccess { HIDDEN, INVITE, ENABLED }
