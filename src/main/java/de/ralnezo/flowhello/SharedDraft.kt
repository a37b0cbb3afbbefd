package de.ralnezo.flowhello

import android.content.Context
import java.util.concurrent.Future

/**
 * The reply draft for one shared text. It is retained across configuration changes, so it holds
 * no Activity; [onChanged] is attached only while the screen is started.
 */
class SharedDraft(
    val source: SharedReplySource,
    /** True when the caller allows the selection to be replaced with the draft. */
    val replaceable: Boolean,
) {
    var tone = ReplyTone.NEUTRAL
    /** Always one of ReplyChoices.values, which the goal menu indexes. */
    var goal = ReplyChoices.values.first()
    var style = WritingStyle.ORIGINAL
    var job: Future<*>? = null
    var suggestion = ""
    var sourceName: String? = null
    var issue: SupportIssue? = null
    var onChanged: (() -> Unit)? = null

    /** Drafts a reply to the source; a busy or update-locked worker reports REPLY_BUSY at once. */
    fun generate(context: Context) {
        issue = null
        job = ReplyWork.start(context, listOf(source.text), style, goal, null, tone) { result ->
            when (result) {
                is ReplyResult.Draft -> { suggestion = result.text; sourceName = result.sourceName }
                is ReplyResult.Failed -> issue = result.issue
            }
            job = null
            onChanged?.invoke()
        }
        if (job == null) issue = SupportIssue.REPLY_BUSY
        onChanged?.invoke()
    }

    /** Cancels any running draft and forgets its result. */
    fun discard() {
        job?.cancel(true)
        job = null
        suggestion = ""
        sourceName = null
        issue = null
    }
}
