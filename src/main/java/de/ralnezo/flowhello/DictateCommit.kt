package de.ralnezo.flowhello

import android.view.inputmethod.EditorInfo

// Hands the transcribed text, together with the state captured when the dictation
// started, to commit.
internal class DictateCommit(
    private val service: HelloService,
    private val captureTarget: HelloService.Target?,
    private val adaptive: StyleSession?,
    private val lab: Boolean,
    private val edit: Refinement?,
    private val elapsed: Long,
    private val text: String,
    private val historyTicket: RecentDictations.Ticket?,
    private val editor: EditorInfo?,
    private val serverRoute: Boolean,
) : (String) -> Unit {
    /**
     * Only final arrives at call time; every other argument was fixed at construction, so a late
     * callback still commits against the original target.
     */
    override fun invoke(final: String) {
        service.commit(
            captureTarget, adaptive, lab, edit, elapsed, text,
            historyTicket, editor, serverRoute, final,
        )
    }
}
