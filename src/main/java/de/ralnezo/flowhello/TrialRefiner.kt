/*
 * Refines German dictation by running a local model as a native child process, and accepts its
 * proposal only when validation shows that key words survived. refine sends long text through
 * LongTextCleanup in parts. Short text goes through a language check and DirectCorrection, and
 * only then reaches generate. generate writes the prompt to the process's stdin and reads stdout
 * under a 45-second watchdog, then hands the output to validate. The refining thread and close()
 * share the process field and the closed flag, and both guard them with the instance monitor, so
 * close() can kill a running process and make later runs throw CancellationException.
 */
package de.ralnezo.flowhello

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs the local text-refinement model as a native process and validates its proposals. */
class TrialRefiner(private val context: Context) : AutoCloseable {
    /**
     * Holds at most one running process; generate sets it under the lock and clears it in its
     * finally block.
     */
    private var process: Process? = null
    private var closed = false

    fun refine(text: String): Refinement {
        require(text.length <= LongTextCleanup.MAX_TEXT)
        // Over-long text is split by LongTextCleanup, which calls refine again for each part; the
        // cancellation callback reads closed under the same lock close() uses.
        if (text.length > LongTextCleanup.WINDOW) {
            return LongTextCleanup.refineLocal(
                text,
                cancelled = { synchronized(this) { closed } },
                edit = { part, _ -> refine(part) },
            )
        }
        // Text that contains the markers "<|" or "|>" is refused before it is substituted into the
        // prompt.
        require(text.isNotBlank() && text.length <= 700 &&
            !text.contains("<|") && !text.contains("|>")) {
            uiString(R.string.ui_please_enter_a_short_dictation_of_up_to_700_characters)
        }
        val language = DictationLanguage.from(
            context.getSharedPreferences("hello", Context.MODE_PRIVATE),
        )
        if (DictationLanguagePolicy.textLanguage(text, language) != TextLanguage.GERMAN) {
            return Refinement(text, RefinementStatus.UNCHANGED)
        }
        // A null or identical correction falls through to the model; a differing one is returned
        // directly as CHANGED.
        DirectCorrection.apply(text)?.let { corrected ->
            if (corrected != text) {
                return Refinement(corrected, RefinementStatus.CHANGED)
            }
        }
        val model = RefinerModel.selected(context)
        val prefix = File(context.filesDir, "refiner/prefix-q4-b12174-v1.bin")
        return LongTextCleanup.localResult(
            text,
            cancelled = { synchronized(this) { closed } },
            generate = {
                try {
                    // The prompt cache is used only with the QWEN model and only if the file
                    // exists; on PrefixLoadFailure the file is deleted and the run is repeated
                    // once without it, so a second failure propagates.
                    generate(text, model, prefix.takeIf { model == RefinerModel.QWEN && it.isFile })
                } catch (failure: PrefixLoadFailure) {
                    prefix.delete()
                    generate(text, model, null)
                }
            },
        )
    }

    private fun generate(text: String, model: RefinerModel, prefix: File?): Refinement {
        val file = model.file(context)
        check(file.isFile) { uiString(R.string.ui_the_text_lab_model_must_first_be_installed_via_usb) }
        val native = File(context.applicationInfo.nativeLibraryDir)
        val prompt = model.prompt(context).replace("{{TEXT}}", text)
        val builder = ProcessBuilder(
            File(native, "libconsierge-refine.so").absolutePath,
            "--offline", "--no-warmup", "--no-display-prompt", "-no-cnv",
            "--simple-io", "--no-escape", "--color", "off", "-t", "4", "-c", "1536",
            "-n", "256", "--temp", "0", "-m", file.absolutePath, "-f", "/proc/self/fd/0",
        )
        prefix?.let { builder.command().addAll(listOf("--prompt-cache-ro", "--prompt-cache", it.absolutePath)) }
        builder.directory(native)
        builder.environment()["LD_LIBRARY_PATH"] = native.absolutePath
        // Stderr goes to /dev/null, so unread error output cannot fill a pipe and stall the
        // process.
        builder.redirectError(File("/dev/null"))
        // Starting under the same lock as close() means close either sees the new process and
        // kills it, or runs first so that the start is refused.
        val process = synchronized(this) {
            if (closed || Thread.currentThread().isInterrupted) throw CancellationException()
            check(this.process == null)
            builder.start().also { this.process = it }
        }
        val watchdog = Executors.newSingleThreadScheduledExecutor()
        // When the watchdog kills the process, stdout reaches end of stream, the read below
        // returns, and the exit status is nonzero.
        val kill = watchdog.schedule({ process.destroyForcibly() }, 45, TimeUnit.SECONDS)
        try {
            // Closing the writer gives the process end of input on fd 0; stdout is read to the end
            // before waitFor.
            process.outputStream.bufferedWriter().use { it.write(prompt) }
            val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
            val status = process.waitFor()
            if (synchronized(this) { closed } || Thread.currentThread().isInterrupted) {
                throw CancellationException()
            }
            // A failing run that was not killed by the watchdog points to a broken prompt cache.
            if (status != 0 && prefix != null && !kill.isDone && !synchronized(this) { closed }) {
                throw PrefixLoadFailure()
            }
            if (status != 0) error(uiString(R.string.ui_local_model_run_cancelled))
            if (!output.endsWith("[end of text]")) throw IncompleteModelOutput()
            return validate(text, output.removeSuffix("[end of text]").trim())
        } finally {
            kill.cancel(false)
            watchdog.shutdownNow()
            process.destroyForcibly()
            synchronized(this) { this.process = null }
        }
    }

    @Synchronized override fun close() {
        closed = true
        process?.destroyForcibly()
    }

    private class PrefixLoadFailure : Exception()

    companion object {
        private val uncertainty = Regex("vielleicht|eventuell|vermutlich|wahrscheinlich|möglicherweise|ungefähr|circa|ca|könnte|könnten|würde|würden|sollte|sollten")
        private val day = Regex("montag|dienstag|mittwoch|donnerstag|freitag|samstag|sonntag|heute|morgen|übermorgen|gestern")
        /**
         * Patterns are used with matches on single lowercase words, so each must cover the whole
         * word; "minus" and "plus" are counted like negations.
         */
        private val negation = Regex("nicht|nie|niemals|nichts|niemand(?:em|en|es)?|weder|ohne|kein(?:e|en|em|er|es)?|minus|plus")
        private val initialNein = Regex("(?i)^nein\\b")
        /**
         * Matches quoted passages in several quote styles, or a word after "wort", "begriff" or
         * "ausdruck"; each match's words must appear contiguously in the proposal.
         */
        private val literals = Regex("(?i)\\b(?:wort|begriff|ausdruck)\\s+[„“\"»«]?\\p{L}+|„[^“]+“|»[^«]+«|«[^»]+»|\"[^\"]+\"|‚[^‘]+‘")
        /**
         * Numbers keep their sign and separators, so "-3,5" and "12:30" are each one word.
         */
        private val word = Regex("[\\p{L}\\p{M}]+|[+−-]?\\d+(?:[.,:]\\d+)*")
        private val nein = Regex("(?i)\\bnein\\b")
        private val correctionNein = Regex("(?i)[,;]\\s*nein\\s*[,;]")

        fun validate(text: String, proposal: String): Refinement {
            val before = words(text)
            val after = words(proposal)
            val remaining = before.iterator()
            // Because the single iterator is consumed across after.all, each search resumes after
            // the previous match; for source "a b c", proposal "c b" fails because the iterator is
            // already past b.
            if (proposal == text) return Refinement(text, RefinementStatus.UNCHANGED)
            // The proposal's words must appear in the source in the same order.
            val wordsPreserved = after.isNotEmpty() &&
                after.all { target -> remaining.asSequence().any { equivalent(it, target) } }
            val lostInitialNein = initialNein.containsMatchIn(text) && !initialNein.containsMatchIn(proposal)
            val negationsPreserved =
                before.filter(negation::matches).groupingBy { it }.eachCount().all { (term, count) ->
                    after.count { it == term } >= count
                }
            val protectedLiteralsPreserved = literals.findAll(text).all { found ->
                val term = words(found.value)
                term.isEmpty() || after.windowed(term.size).any { it == term }
            }
            val correctedSource = DirectCorrection.apply(text) ?: text
            val sourceWordMatches = word.findAll(correctedSource).toList()
            // Words explicitly retracted by ", nein," followed by a replacement of the same kind.
            val explicitNo = buildSet {
                correctionNein.findAll(correctedSource).forEach { correction ->
                    val previous = sourceWordMatches.indices
                        .filter { sourceWordMatches[it].range.last < correction.range.first }
                        .takeLast(3)
                        .lastOrNull { kind(token(sourceWordMatches[it].value.lowercase())) != null }
                    val next = sourceWordMatches.indices
                        .filter { sourceWordMatches[it].range.first > correction.range.last }
                        .take(3)
                        .firstOrNull { kind(token(sourceWordMatches[it].value.lowercase())) != null }
                    if (previous != null && next != null &&
                        kind(token(sourceWordMatches[previous].value.lowercase())) ==
                        kind(token(sourceWordMatches[next].value.lowercase())) &&
                        correctedSource.substring(
                            sourceWordMatches[previous].range.last + 1,
                            correction.range.first,
                        ).none { it in ".!?\n" } &&
                        correctedSource.substring(
                            correction.range.last + 1,
                            sourceWordMatches[next].range.first,
                        ).none { it in ".!?\n" }) add(previous)
                }
            }
            val correctedProtectedWords = buildList {
                sourceWordMatches.forEachIndexed { index, found ->
                    val value = found.value.lowercase()
                    // A protected word repeated right after itself counts once, so "drei drei"
                    // requires only one "drei" in the proposal.
                    if (index !in explicitNo && (lastOrNull() != value || token(value) == null)) add(value)
                }
            }
            // Each number, day or uncertainty token must occur in the proposal at least as often
            // as in the corrected source; digit tokens keep their raw text, so "3,5" and "3.5"
            // differ.
            val protectedBefore = correctedProtectedWords.mapNotNull(::token).groupingBy { it }.eachCount()
            val protectedAfter = after.mapNotNull(::token).groupingBy { it }.eachCount()
            val protectedWordsPreserved = protectedBefore.all { (term, count) ->
                protectedAfter[term] ?: 0 >= count
            }
            return if (wordsPreserved && !lostInitialNein && negationsPreserved &&
                protectedLiteralsPreserved && protectedWordsPreserved &&
                meaningfulNein(proposal) >= meaningfulNein(text)) {
                Refinement(proposal, RefinementStatus.CHANGED)
            } else {
                Refinement(text, RefinementStatus.REJECTED)
            }
        }
        /**
         * Returns null for words that need no protection; number words are normalised through
         * GermanCardinals into a "number:" token.
         */
        private fun token(value: String) = when {
            value.any(Char::isDigit) -> "number:$value"
            GermanCardinals.value(value) != null -> "number:${GermanCardinals.value(value)}"
            value.matches(uncertainty) || value.matches(day) -> value
            else -> null
        }
        /**
         * Uncertainty tokens get no kind, so only numbers and days can pair up as retractions.
         */
        private fun kind(token: String?) = when {
            token?.startsWith("number:") == true -> "number"
            token?.matches(day) == true -> "day"
            else -> null
        }
        private fun meaningfulNein(value: String) =
            nein.findAll(correctionNein.replace(value, " ")).count()
        private fun words(value: String) = word.findAll(value.lowercase()).map { it.value }.toList()
        /**
         * A digit word in the proposal also matches a source number word whose GermanCardinals
         * value prints as that same string; right is never empty because the word pattern needs at
         * least one character.
         */
        private fun equivalent(left: String, right: String) = left == right ||
            (right.first().isDigit() && GermanCardinals.value(left)?.toString() == right)
    }
}
