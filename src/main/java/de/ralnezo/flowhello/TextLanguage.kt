package de.ralnezo.flowhello

/**
 * Callers must handle UNDETERMINED alongside the two languages.
 */
internal enum class TextLanguage { GERMAN, ENGLISH, UNDETERMINED }
