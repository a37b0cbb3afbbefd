/*
 * One recorded learning sample tying a leaf and source to observed traits.
 */
package de.ralnezo.flowhello

data class AdaptiveSample(
    val at: Long,
    val leaf: AdaptiveLeaf,
    val source: AdaptiveSource,
    val fingerprint: String,
    val event: String?,
    val traits: AdaptiveTraits,
    val ownExample: String = ""
)
