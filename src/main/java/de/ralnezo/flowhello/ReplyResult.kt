package de.ralnezo.flowhello

/** Result of one background draft, delivered back to the UI thread by [ReplyWork]. */
sealed interface ReplyResult {
    /** A finished draft; [sourceName] optionally names where it came from. */
    data class Draft(val text: String, val sourceName: String? = null) : ReplyResult

    /** Drafting failed; [issue] carries the user-facing reason. */
    data class Failed(val issue: SupportIssue) : ReplyResult

    /**
     * A missing cause, as after an interrupted wait, is reported as MODEL_RUNTIME, like any
     * exception other than the two handled here.
     */
    companion object {
        /** Maps a drafting failure to its user-facing reason. */
        fun failure(cause: Throwable?): Failed = Failed(
            when (cause) {
                is ReplyFailure -> cause.issue
                is IncompleteModelOutput -> SupportIssue.DRAFT_INCOMPLETE
                else -> SupportIssue.MODEL_RUNTIME
            }
        )
    }
}
