/*
 * Three-way marker for a context's side: incoming, outgoing, or not known.
 */
package de.ralnezo.flowhello

internal enum class ContextSide { INCOMING, OUTGOING, UNKNOWN }
