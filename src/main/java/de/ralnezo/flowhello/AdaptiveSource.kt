/*
 * Where a learning sample came from, as stored in AdaptiveSample.source.
 */
package de.ralnezo.flowhello

enum class AdaptiveSource { MANUAL, RAW_DICTATION, OWN_CHAT }
