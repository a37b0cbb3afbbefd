/*
 * Immutable per-chat record of settings, summary texts, recent lines and related lists; as a data
 * class, changes are made with copy.
 */
package de.ralnezo.flowhello

/**
 * Defaults describe a new profile: disabled, not a responder, days 1, "balanced" reply length,
 * intensity and candidates 1, with empty texts and lists.
 */
data class ChatMemoryProfile(
    val id: String,
    val pkg: String,
    val chatKey: String,
    val alias: String,
    val enabled: Boolean = false,
    val responder: Boolean = false,
    val days: Int = 1,
    val summary: String = "",
    val summaryAt: Long = 0L,
    val notes: String = "",
    val revision: Long = 0L,
    val recent: List<ChatMemoryLine> = emptyList(),
    val address: String? = null,
    val preferredTone: String? = null,
    val handled: String = "",
    val imported: List<ImportedExcerpt> = emptyList(),
    val summaries: List<SummaryRevision> = emptyList(),
    val bindings: List<ExplicitChatBinding> = emptyList(),
    val replyLength: String = "balanced",
    val intensity: Int = 1,
    val boundaries: String = "",
    val candidates: Int = 1,
)
