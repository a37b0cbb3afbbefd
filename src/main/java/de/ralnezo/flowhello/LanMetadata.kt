/*
 * Lists a server's available models, its loaded models and when they were checked.
 */
package de.ralnezo.flowhello

data class LanMetadata(
    val models: List<String>,
    val loadedModels: Set<String>,
    val checkedAt: Long
)
