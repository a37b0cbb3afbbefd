/*
 * Stands in for libconsierge-live.so, the native model server (a llama.cpp-style server) that WarmRefiner
 * starts from nativeLibraryDir and talks HTTP/1.1 to over a filesystem Unix socket; neither it nor its model
 * can be had. It keeps the contract WarmRefiner relies on: only the flags WarmRefiner passes are
 * accepted; the model file (-m) must exist and start with the GGUF magic, else it exits 1; it binds the --host
 * path (a ".sock" file) and answers one request per connection, closing it after the answer:
 *   GET /health → {"status":"ok"}; POST /tokenize → {"tokens":[…]};
 *   POST /completion → {"content", "stop_type": "eos" | "limit", "stopped_eos", …}; a prompt that doesn't fit
 *     the context (-c) gets 400; n_predict caps the answer's tokens (0: none, the prompt is only evaluated);
 *   POST /slots/0?action=save|restore|erase with {"filename"} in --slot-save-path → n_saved / n_restored /
 *     n_erased (a missing or foreign slot file gets 400); other slots 400, other paths 404.
 * Its answers come from StandInModel. StandInPrograms writes the launcher that the app executes.
 */
package example.refiner

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.StandardProtocolFamily
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.system.exitProcess

object LiveServer {
    private val switches = setOf("--offline", "--no-warmup")
    private val options = setOf("--host", "-m", "-t", "-c", "-np", "--cache-ram", "--slot-save-path", "-b", "-ub")
    private var context = 4096
    private var slotFolder: File? = null
    /** The prompt slot 0 holds evaluated. */
    private var slot = ""

    @JvmStatic
    fun main(args: Array<String>) {
        val given = Args.parse(args, switches, options) ?: fail("invalid argument: ${args.joinToString(" ")}")
        val host = given["--host"]?.takeIf { it.endsWith(".sock") } ?: fail("--host must name a .sock file")
        if (!StandInModel.validModel(given["-m"])) fail("failed to load model '${given["-m"]}'")
        context = given["-c"]?.toInt() ?: 4096
        slotFolder = given["--slot-save-path"]?.let(::File)
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        SocketPath.use(host) { server.bind(it) }
        while (true) server.accept().use { connection ->
            try {
                serve(connection)
            } catch (_: IOException) {
                // The client went away mid-request; the next connection is served.
            } catch (_: RuntimeException) {
                runCatching { respond(connection, 400, error(400, "Invalid request", "invalid_request_error")) }
            }
        }
    }

    private fun serve(connection: SocketChannel) {
        val input = BufferedInputStream(Channels.newInputStream(connection))
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val (method, target) = lines[0].split(" ").let { it[0] to it[1] }
        val length = lines.drop(1).firstOrNull { it.startsWith("Content-Length:", true) }
            ?.substringAfter(':')?.trim()?.toInt() ?: 0
        val body = String(input.readNBytes(length), Charsets.UTF_8)
        val request = if (body.isBlank()) emptyMap() else Json.parse(body)
        val path = target.substringBefore('?')
        val (status, answer) = when {
            method == "GET" && path == "/health" -> 200 to mapOf("status" to "ok")
            method == "POST" && path == "/tokenize" ->
                200 to mapOf("tokens" to StandInModel.tokens(request["content"] as String))
            method == "POST" && path == "/completion" -> completion(request)
            method == "POST" && path.startsWith("/slots/") ->
                if (path != "/slots/0") 400 to error(400, "Invalid slot ID", "invalid_request_error")
                else slotAction(target.substringAfter("action=", ""), request["filename"] as? String)
            else -> 404 to error(404, "File Not Found", "not_found_error")
        }
        respond(connection, status, answer)
    }

    private fun completion(request: Map<String, Any?>): Pair<Int, Map<String, Any?>> {
        val prompt = request["prompt"] as? String ?: return 400 to error(400, "\"prompt\" must be provided", "invalid_request_error")
        val used = StandInModel.tokens(prompt)
        if (used.size >= context) {
            return 400 to error(400, "the request exceeds the available context size, try increasing it", "exceed_context_size_error")
        }
        val cached = if (request["cache_prompt"] == true) StandInModel.tokens(slot).zip(used).takeWhile { it.first == it.second }.size else 0
        slot = prompt
        val limit = (request["n_predict"] as? Number)?.toInt()?.takeIf { it >= 0 } ?: Int.MAX_VALUE
        val (text, ended) = StandInModel.generate(prompt, minOf(limit, context - used.size))
        return 200 to mapOf(
            "content" to text, "id_slot" to 0, "stop" to true, "stop_type" to if (ended) "eos" else "limit",
            "stopped_eos" to ended, "stopped_limit" to !ended, "tokens_predicted" to StandInModel.tokens(text).size,
            "tokens_evaluated" to used.size, "tokens_cached" to cached,
        )
    }

    private fun slotAction(action: String, filename: String?): Pair<Int, Map<String, Any?>> {
        val folder = slotFolder ?: return 501 to error(501, "This server does not support slots action", "not_supported_error")
        if (action == "erase") {
            val erased = StandInModel.tokens(slot).size
            slot = ""
            return 200 to mapOf("id_slot" to 0, "n_erased" to erased)
        }
        if (filename.isNullOrEmpty() || '/' in filename || filename.startsWith(".")) {
            return 400 to error(400, "Invalid filename", "invalid_request_error")
        }
        val file = File(folder, filename)
        return when (action) {
            "save" -> {
                StateFile.write(file, StateFile.SLOT, slot)
                200 to mapOf("id_slot" to 0, "filename" to filename, "n_saved" to StandInModel.tokens(slot).size, "n_written" to file.length())
            }
            "restore" -> {
                val held = file.takeIf { it.isFile }?.let { StateFile.read(it, StateFile.SLOT) }
                    ?: return 400 to error(400, "Unable to restore slot, no available space in KV cache or invalid slot save file", "invalid_request_error")
                slot = held
                200 to mapOf("id_slot" to 0, "filename" to filename, "n_restored" to StandInModel.tokens(held).size, "n_read" to file.length())
            }
            else -> 400 to error(400, "Invalid action", "invalid_request_error")
        }
    }

    private fun error(code: Int, message: String, type: String) =
        mapOf("error" to mapOf("code" to code, "message" to message, "type" to type))

    /** The request line and headers, up to the blank line; null when the client closed first. */
    private fun readHead(input: InputStream): String? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            head.append(b.toChar())
        }
        return head.dropLast(4).toString()
    }

    private fun respond(connection: SocketChannel, status: Int, answer: Map<String, Any?>) {
        val body = Json.write(answer).toByteArray(Charsets.UTF_8)
        val reason = mapOf(200 to "OK", 400 to "Bad Request", 404 to "Not Found", 501 to "Not Implemented")[status]
        val head = "HTTP/1.1 $status $reason\r\nContent-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        val buffer = ByteBuffer.wrap(head.toByteArray(Charsets.US_ASCII) + body)
        while (buffer.hasRemaining()) connection.write(buffer)
    }

    private fun fail(message: String): Nothing {
        System.err.println("error: $message")
        exitProcess(1)
    }
}
