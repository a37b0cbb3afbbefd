/*
 * Small pieces the stand-ins share: their command lines (only the flags of the real programs' contracts are
 * accepted, as llama.cpp refuses unknown ones), the magic numbers of the state files the real programs write
 * (prompt cache "ggsn", slot file "ggsq"), socket paths, and JSON bodies.
 */
package example.refiner

import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.util.UUID

object Args {
    /** Flag to value ("" for a switch), or null when an argument is unknown or lacks its value. */
    fun parse(args: Array<String>, switches: Set<String>, options: Set<String>): Map<String, String>? {
        val given = mutableMapOf<String, String>()
        var index = 0
        while (index < args.size) {
            val flag = args[index++]
            when (flag) {
                in switches -> given[flag] = ""
                in options -> given[flag] = args.getOrNull(index++) ?: return null
                else -> return null
            }
        }
        return given
    }
}

/**
 * The JDK takes a Unix socket path of at most 106 bytes. A phone's cacheDir is short; Robolectric's per-test folders
 * are not, so a longer path is bound or connected through a short link to its folder, made for that one call. The
 * socket file itself is where the path names it.
 */
object SocketPath {
    fun <T> use(path: String, call: (UnixDomainSocketAddress) -> T): T {
        if (path.toByteArray().size <= 106) return call(UnixDomainSocketAddress.of(path))
        val file = File(path)
        val link = Files.createSymbolicLink(
            File(System.getProperty("java.io.tmpdir"), "sock-" + UUID.randomUUID().toString().take(12)).toPath(),
            file.parentFile.toPath(),
        )
        try {
            return call(UnixDomainSocketAddress.of(link.resolve(file.name)))
        } finally {
            Files.delete(link)
        }
    }
}

object StateFile {
    const val PROMPT_CACHE = "ggsn"
    const val SLOT = "ggsq"

    fun write(file: File, magic: String, prompt: String) = file.writeBytes(magic.toByteArray() + prompt.toByteArray())

    /** The prompt a state file holds, or null when it isn't one of [magic]. */
    fun read(file: File, magic: String): String? {
        val bytes = file.readBytes()
        return if (bytes.size >= 4 && String(bytes, 0, 4, Charsets.US_ASCII) == magic) String(bytes, 4, bytes.size - 4) else null
    }
}

/** JSON as the model server reads and writes it: one object per body. */
object Json {
    fun parse(text: String): Map<String, Any?> = Reader(text).run {
        @Suppress("UNCHECKED_CAST")
        (value() as? Map<String, Any?> ?: error("not an object")).also { skip(); check(at == text.length) }
    }

    fun write(value: Any?): String = when (value) {
        null -> "null"
        is String -> buildString {
            append('"')
            value.forEach {
                when {
                    it == '"' || it == '\\' -> append('\\').append(it)
                    it < ' ' -> append("\\u%04x".format(it.code))
                    else -> append(it)
                }
            }
            append('"')
        }
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { write(it.key.toString()) + ":" + write(it.value) }
        is List<*> -> value.joinToString(",", "[", "]") { write(it) }
        else -> value.toString()
    }

    private class Reader(val text: String) {
        var at = 0

        fun skip() { while (at < text.length && text[at].isWhitespace()) at++ }

        fun value(): Any? {
            skip()
            return when (val c = text[at]) {
                '{' -> members('}') { val key = value() as String; skip(); expect(':'); key to value() }.toMap()
                '[' -> members(']') { value() }
                '"' -> string()
                else -> {
                    val start = at
                    while (at < text.length && (text[at].isLetterOrDigit() || text[at] in "+-.")) at++
                    when (val word = text.substring(start, at)) {
                        "true" -> true
                        "false" -> false
                        "null" -> null
                        else -> word.toLongOrNull() ?: word.toDoubleOrNull() ?: error("bad value at $start: $c")
                    }
                }
            }
        }

        fun <T> members(close: Char, member: () -> T): List<T> {
            at++
            val items = mutableListOf<T>()
            skip()
            if (text[at] == close) { at++; return items }
            while (true) {
                items += member()
                skip()
                if (text[at++] == close) return items
                check(text[at - 1] == ',')
            }
        }

        fun expect(c: Char) { check(text[at++] == c) }

        fun string(): String = buildString {
            at++
            while (true) {
                val c = text[at++]
                when (c) {
                    '"' -> return@buildString
                    '\\' -> when (val e = text[at++]) {
                        'n' -> append('\n'); 't' -> append('\t'); 'r' -> append('\r'); 'b' -> append('\b')
                        'f' -> append('\u000c'); 'u' -> { append(text.substring(at, at + 4).toInt(16).toChar()); at += 4 }
                        else -> append(e)
                    }
                    else -> append(c)
                }
            }
        }
    }
}
