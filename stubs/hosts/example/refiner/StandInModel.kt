/*
 * Stands in for the on-device text model (the Qwen / Spokenly GGUF files in filesDir/refiner/), which can't be
 * had. Its answer is computed from the data part of the prompt it gets: a dictation or a quoted text comes back
 * cleaned (fillers like äh/ähm dropped, stuttered repeats collapsed, a capital first letter, a closing full stop),
 * a reply is the example reply the prompt itself gives or a thank-you in the message's form of address, and a
 * summary lists what the quoted messages say. Both program stand-ins (RefineProgram, LiveServer) use it.
 */
package example.refiner

import java.io.File

object StandInModel {
    private val fillers = setOf("äh", "ähm", "äääh", "öh", "öhm", "ehm", "hm", "hmm")
    private val piece = Regex("<\\|im_(?:start|end)\\|>|\\s?[\\p{L}\\p{N}]{1,4}|\\s?[^\\s\\p{L}\\p{N}]|\\s+")
    private val quoted = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"")

    /** A model file as the stand-ins accept it: the GGUF magic, as llama.cpp checks it first. */
    fun writeModelFile(file: File) {
        file.parentFile.mkdirs()
        file.writeBytes("GGUF".toByteArray() + ByteArray(28))
    }

    fun validModel(path: String?) = path != null && File(path).let {
        it.isFile && it.inputStream().use { input -> String(input.readNBytes(4)) == "GGUF" }
    }

    /** Token pieces: chat markers whole, else about one piece per 3-4 characters, as a BPE vocabulary gives. */
    fun pieces(text: String): List<String> = piece.findAll(text).map { it.value }.toList()

    fun tokens(text: String): List<Int> = pieces(text).map { it.hashCode() and 0xffff }

    /** The model's whole answer to [prompt] (before any token limit). */
    fun answer(prompt: String): String {
        val system = prompt.substringAfter("<|im_start|>system\n", "").substringBefore("<|im_end|>")
        val user = prompt.substringAfterLast("<|im_start|>user\n", prompt).substringBefore("<|im_end|>")
        return when {
            // The Spokenly template: "text: {{TEXT}}\nout:".
            prompt.startsWith("text: ") && prompt.endsWith("\nout:") ->
                clean(prompt.removePrefix("text: ").removeSuffix("\nout:"))
            "Gesprächszusammenfassung" in system -> summary(user)
            "Antwort auf die LETZTE" in system -> reply(system, user)
            // A Workbench task quotes its text on a line "Text: …".
            user.lines().any { it.startsWith("Text: \"") } ->
                clean(unquote(user.lines().last { it.startsWith("Text: \"") }).orEmpty())
            else -> clean(user)
        }
    }

    /**
     * The answer to [prompt] as generated under a token [limit]: the text, and whether it ended on its own (end
     * of sequence) rather than at the limit.
     */
    fun generate(prompt: String, limit: Int): Pair<String, Boolean> {
        val pieces = pieces(answer(prompt))
        return if (pieces.size <= limit) pieces.joinToString("") to true
        else pieces.take(limit).joinToString("") to false
    }

    /** Drops fillers and stuttered repeats, capitalises the first letter and closes the sentence. */
    fun clean(text: String): String {
        val words = mutableListOf<String>()
        for (word in text.trim().split(Regex("\\s+"))) {
            val bare = word.lowercase().trim { !it.isLetterOrDigit() }
            if (bare in fillers) continue
            if (words.lastOrNull()?.lowercase()?.trim { !it.isLetterOrDigit() } == bare) continue
            words += word
        }
        val joined = words.joinToString(" ").trimEnd(',', ';')
        if (joined.isEmpty()) return ""
        val capital = joined.replaceFirstChar { it.uppercaseChar() }
        return if (capital.last() in ".!?") capital else "$capital."
    }

    private fun reply(system: String, user: String): String {
        val last = user.lines().lastOrNull { it.startsWith("Letzte eingegangene Nachricht: ") }?.let(::unquote).orEmpty()
        val formal = Regex("\\b(?:Sie|Ihnen|Ihr)\\b").containsMatchIn(last)
        val example = Regex("Beispiel(?: für deinen Wortlaut)?: ([^.!?]+\\?)").findAll(system).lastOrNull()?.groupValues?.get(1)
        return when {
            example != null && formal -> example.replace("Hast du", "Haben Sie").replace(" dir ", " Ihnen ")
            example != null -> example
            formal -> "Vielen Dank für Ihre Nachricht."
            else -> "Danke für deine Nachricht!"
        }
    }

    private fun summary(user: String): String {
        val said = user.lines().mapNotNull(::unquote).map { it.replace(Regex("^.*?verifiziert\\)?: "), "") }
        var text = "Im Gespräch ging es um: " + said.joinToString(" ")
        if (text.length > 800) text = text.take(800).substringBeforeLast(' ')
        return text
    }

    /** The first quoted string in [line], unescaped as the app escapes it. */
    private fun unquote(line: String): String? = quoted.find(line)?.groupValues?.get(1)
        ?.replace(Regex("\\\\(u[0-9a-fA-F]{4}|.)")) { m ->
            val e = m.groupValues[1]
            if (e.length == 5) e.drop(1).toInt(16).toChar().toString() else e
        }
}
