/*
 * Stands in for libconsierge-refine.so, the native text-lab program (a llama.cpp-style command-line runner)
 * that TrialRefiner executes from nativeLibraryDir; neither it nor its model can be had. It keeps the contract
 * TrialRefiner relies on: only the flags TrialRefiner passes are accepted; the model file (-m) must exist
 * and start with the GGUF magic; the prompt is read from the -f file (TrialRefiner names /proc/self/fd/0, so
 * it is stdin, read to its end); a --prompt-cache file that is not a prompt-cache file fails the run (exit 1);
 * a prompt that doesn't fit the context (-c) fails; at most -n tokens are printed, followed by " [end of text]"
 * only when the answer ended before that limit. Errors go to stderr. Its answer comes from StandInModel.
 * StandInPrograms writes the launcher that the app executes.
 */
package example.refiner

import java.io.File
import kotlin.system.exitProcess

object RefineProgram {
    private val switches = setOf("--offline", "--no-warmup", "--no-display-prompt", "-no-cnv", "--simple-io", "--no-escape", "--prompt-cache-ro")
    private val options = setOf("--color", "-t", "-c", "-n", "--temp", "-m", "-f", "--prompt-cache")

    @JvmStatic
    fun main(args: Array<String>) {
        val given = Args.parse(args, switches, options) ?: fail("invalid argument: ${args.joinToString(" ")}")
        // As llama.cpp does, the -f file is read with the arguments, before the model loads.
        val prompt = File(given["-f"] ?: fail("no prompt file (-f)")).readText()
        if (!StandInModel.validModel(given["-m"])) fail("failed to load model '${given["-m"]}'")
        given["--prompt-cache"]?.let { File(it) }?.takeIf { it.exists() }?.let {
            StateFile.read(it, StateFile.PROMPT_CACHE) ?: fail("failed to load session file '$it'")
        }
        val context = given["-c"]?.toInt() ?: 4096
        val used = StandInModel.tokens(prompt).size
        if (used >= context) fail("prompt is too long ($used tokens, max ${context - 4})")
        val limit = given["-n"]?.toInt()?.takeIf { it >= 0 } ?: Int.MAX_VALUE
        val (text, ended) = StandInModel.generate(prompt, minOf(limit, context - used))
        print(text)
        if (ended) print(" [end of text]\n")
        System.out.flush()
    }

    private fun fail(message: String): Nothing {
        System.err.println("error: $message")
        exitProcess(1)
    }
}
