/*
 * Splits text of up to MAX_TEXT characters into sentence-aligned pieces of about WINDOW
 * characters. It runs an editor on each short piece and joins the results back together, keeping
 * each piece's own leading and trailing whitespace. refineLocal sends each piece through
 * localResult, which turns an incomplete model output into a rejection that keeps the piece
 * unchanged. Cancellation is checked between steps and ends the work with CancellationException.
 */
package de.ralnezo.flowhello

import java.util.concurrent.CancellationException

object LongTextCleanup {
    const val MAX_TEXT = 24_000
    const val WINDOW = 700

    // Prefer sentence endings, but never let a missing delimiter grow past the local budget.
    fun parts(text: String): List<String> {
        require(text.length <= MAX_TEXT)
        // A boundary is terminal punctuation with at most one closing quote, then whitespace or
        // the end of text, or else a run of newlines; because the match takes the trailing
        // whitespace, the pieces join back into the exact input.
        val boundary = Regex("[.!?](?:[”’“\\\"»«])?(?:\\s+|$)|\\n+")
        val result = mutableListOf<String>()
        var start = 0
        var end = 0
        for (match in boundary.findAll(text)) {
            val next = match.range.last + 1
            // Example with WINDOW 700 and boundaries ending at 300, 600 and 900: the third match
            // would make a 900-character piece, so 0..600 is emitted and the next piece starts at
            // 600.
            if (next - start > WINDOW && end > start) {
                result += text.substring(start, end); start = end
            }
            // A single sentence of WINDOW or more characters is emitted whole, and refine later
            // passes it through unedited.
            if (next - start >= WINDOW) {
                result += text.substring(start, next); start = next; end = next
            } else end = next
        }
        if (text.length - start > WINDOW && end > start) { result += text.substring(start, end); start = end }
        if (start < text.length) result += text.substring(start)
        return result
    }

    fun localResult(text: String, cancelled: () -> Boolean, generate: () -> Refinement): Refinement {
        fun checkpoint() {
            if (cancelled() || Thread.currentThread().isInterrupted) throw CancellationException()
        }
        checkpoint()
        val result = try {
            generate()
        } catch (_: IncompleteModelOutput) {
            checkpoint()
            Refinement(text, RefinementStatus.REJECTED)
        }
        checkpoint()
        return result
    }

    // Runs the local model on one validated segment at a time.
    fun refineLocal(
        text: String,
        cancelled: () -> Boolean,
        edit: (String, () -> Boolean) -> Refinement,
    ): Refinement = refine(text, cancelled) { part, token -> localResult(part, token) { edit(part, token) } }

    fun refine(
        text: String,
        cancelled: () -> Boolean,
        edit: (String, () -> Boolean) -> Refinement,
    ): Refinement {
        fun checkpoint() {
            if (cancelled() || Thread.currentThread().isInterrupted) throw CancellationException()
        }

        checkpoint()
        require(text.length <= MAX_TEXT)
        val result = StringBuilder()
        var rejected = false
        var sourceName: String? = null
        for (part in parts(text)) {
            checkpoint()
            val trimmed = part.trim()
            if (trimmed.isBlank() || part.length > WINDOW) {
                result.append(part); continue
            }
            val refined = edit(trimmed, cancelled)
            checkpoint()
            val validated = TrialRefiner.validate(trimmed, refined.text)
            rejected = rejected || validated.status == RefinementStatus.REJECTED ||
                refined.status == RefinementStatus.REJECTED
            sourceName = refined.sourceName ?: sourceName
            result.append(part.takeWhile(Char::isWhitespace)).append(validated.text).append(part.takeLastWhile(Char::isWhitespace))
        }
        checkpoint()
        val out = result.toString()
        // A changed output reports CHANGED even if some pieces were rejected; REJECTED appears
        // only when nothing changed.
        return Refinement(out, if (out != text) RefinementStatus.CHANGED else if (rejected) RefinementStatus.REJECTED else RefinementStatus.UNCHANGED, sourceName)
    }
}
