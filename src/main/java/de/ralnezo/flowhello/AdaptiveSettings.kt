package de.ralnezo.flowhello

/** Adaptive learning settings. */
data class AdaptiveSettings(
    val days: Int = 0,
    val learnDictations: Boolean = false,
    val learnChat: Boolean = false,
    val expiresAt: Long = 0
)
