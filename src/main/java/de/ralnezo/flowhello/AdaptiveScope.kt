package de.ralnezo.flowhello

/** Inspectable learning scope. */
data class AdaptiveScope(
    val id: String,
    val kind: AdaptiveKind,
    val pkg: String?,
    val category: StyleCategory?,
    val chatKey: String?,
    val alias: String?,
    val count: Int,
    val effects: List<AdaptiveEffectStat>
)
