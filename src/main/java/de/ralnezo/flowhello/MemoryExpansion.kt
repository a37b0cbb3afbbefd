package de.ralnezo.flowhello

/** Checks for the expanded memory settings that ChatMemoryStore.validate applies to every profile. */
internal object MemoryExpansion {
    private val packagePattern = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
    private val keyPattern = Regex("[0-9a-f]{64}")

    /** A package as profiles store it, and a chat key in the form ConversationIdentity.key gives. */
    fun validBinding(binding: ExplicitChatBinding): Boolean =
        binding.pkg.length <= 200 && packagePattern.matches(binding.pkg) && keyPattern.matches(binding.key)

    /**
     * Lengths ReplyConfiguration.directive knows, intensity 0..3, boundaries within the 500
     * characters the directive uses, and 1 to 3 candidates. The profile defaults pass.
     */
    fun validPreferences(replyLength: String, intensity: Int, boundaries: String, candidates: Int): Boolean =
        replyLength in setOf("short", "balanced", "detailed") && intensity in 0..3 &&
            boundaries.length <= 500 && candidates in 1..3
}
