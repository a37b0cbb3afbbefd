/*
 * Runs a local model server as a child process that listens on a socket file in the cache
 * directory, and talks to it with hand-built HTTP/1.1 requests carrying JSON. prepare must run
 * first: it starts the process, polls /health until the status is ok, and can warm slot 0 with the
 * template text before {{TEXT}}. refine, tokenCount and generateText all go through request.
 * request records its open socket so that interruptRequest and close can abort it from another
 * thread. close marks the instance closed, aborts any request and stops the process by closing its
 * stdin.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class WarmRefiner(
  private val context: Context,
  val type: RefinerModel = RefinerModel.QWEN,
  private val compact: Boolean = false,
) : AutoCloseable {
  /**
   * The random suffix keeps the socket paths of separate instances apart, and close deletes the
   * file.
   */
  private val endpoint = File(context.cacheDir, "q-${UUID.randomUUID().toString().take(12)}.sock")
  private val template = type.prompt(context)
  private var process: Process? = null
  private var activeSocket: LocalSocket? = null
  /**
   * Volatile because prepare's polling loop reads it without the lock while close sets it.
   */
  @Volatile private var closed = false

  fun prepare(warmInstruction: Boolean = true) {
    val model = type.file(context)
    check(model.isFile)
    val native = File(context.applicationInfo.nativeLibraryDir)
    val command = buildList {
      add("/system/bin/sh")
      add("-c")
      // Der Server läuft ohne stdin; ein Wächter liest die ursprüngliche Eingabe und beendet
      // den Server hart, sobald sie geschlossen wird.
      add(
        "exec 3<&0; \"$@\" </dev/null & child=\$!; " +
          "(read -r unused <&3; kill -9 \$child 2>/dev/null) & guard=\$!; " +
          "wait \$child; rc=\$?; kill \$guard 2>/dev/null; exit \$rc",
      )
      // With sh -c, this argument becomes $0 and every later one lands in "$@", so the library
      // path is the command the script runs.
      add("consierge")
      add(File(native, "libconsierge-live.so").path)
      add("--offline")
      add("--no-warmup")
      add("--host")
      add(endpoint.path)
      add("-m")
      add(model.path)
      add("-t")
      add("4")
      add("-c")
      add("1536")
      add("-np")
      add("1")
      add("--cache-ram")
      add("0")
      add("--slot-save-path")
      add(context.cacheDir.path)
      if (compact) addAll(listOf("-b", "128", "-ub", "64"))
    }
    val builder = ProcessBuilder(command).apply {
      directory(native)
      environment()["LD_LIBRARY_PATH"] = native.path
      redirectOutput(File("/dev/null"))
      redirectError(File("/dev/null"))
    }
    // Checking closed and storing the process under the same lock as close means an earlier close
    // blocks the start, and a later close finds the process to stop.
    synchronized(this) { check(!closed); process = builder.start() }
    // Polls every 50 ms for up to 25 seconds. A dead process fails at once with
    // IllegalStateException instead of waiting out the deadline.
    val deadline = SystemClock.elapsedRealtime() + 25_000
    while (!closed && SystemClock.elapsedRealtime() < deadline) {
      val alive = synchronized(this) { process?.isAlive == true }
      check(alive) { "Lokale Laufzeit beendet." }
      if (endpoint.exists()) {
        // Failed health checks, such as a refused connection or a non-200 reply, count as not
        // ready rather than as errors.
        val ready = runCatching { request("GET", "/health", "") { false } }.getOrNull()
        if (ready?.optString("status") == "ok") {
          if (warmInstruction) prepareInstruction(newProcess = true)
          return
        }
      }
      Thread.sleep(50)
    }
    // Thrown on timeout and also when close ends the loop early.
    throw IOException("Lokales Modell konnte nicht starten.")
  }

  // Stellt den gespeicherten Instruktions-Slot wieder her oder berechnet ihn neu und speichert ihn.
  fun prepareInstruction(newProcess: Boolean = false) {
    val file = File(context.cacheDir, "instruction-${type.cacheKey}-b12174-v1.bin")
    // A restore that throws or restores zero tokens falls through to recomputing.
    if (file.isFile && runCatching { slotAction("restore", file.name).optInt("n_restored") > 0 }.getOrDefault(false)) return
    // A running process may hold earlier text in slot 0, so the slot is erased first; a fresh
    // process skips this.
    if (!newProcess) request("POST", "/slots/0?action=erase", "{}") { false }
    // maxTokens 0 only evaluates the fixed prefix into the cached slot, without generating any
    // text.
    complete(template.substringBefore("{{TEXT}}"), maxTokens = 0) { false }
    if (!newProcess || closed) return
    val temp = File(context.cacheDir, "static-${UUID.randomUUID()}.tmp")
    try {
      // Saving under a temp name and then renaming keeps a half-written file from ever having the
      // final name. After a successful rename, the delete in finally has nothing left to remove.
      if (slotAction("save", temp.name).optInt("n_saved") > 0) temp.renameTo(file)
    } catch (_: IOException) {
      // Speichern ist optional; der Slot bleibt trotzdem warm.
    } finally { temp.delete() }
  }

  private fun slotAction(action: String, filename: String): JSONObject =
    request("POST", "/slots/0?action=$action", JSONObject().put("filename", filename).toString()) { false }

  fun refine(text: String, obsolete: () -> Boolean): Refinement {
    DirectCorrection.apply(text)?.let {
      return Refinement(it, RefinementStatus.CHANGED)
    }
    // Input that breaks these rules throws IllegalArgumentException.
    require(text.isNotBlank() && text.length <= 700 && "<|" !in text && "|>" !in text)
    val prompt = template.replace("{{TEXT}}", text)
    // Output is capped at 256 tokens, and TrialRefiner.validate builds the final Refinement from
    // the input and the output.
    val output = generateText(prompt, limit = 256, obsolete)
    return TrialRefiner.validate(text, output)
  }

  fun tokenCount(prompt: String, obsolete: () -> Boolean): Int {
    val body = JSONObject()
      .put("content", prompt)
      .put("add_special", true)
      .put("parse_special", true)
      .toString()
    return request("POST", "/tokenize", body, obsolete).getJSONArray("tokens").length()
  }

  fun generateText(prompt: String, limit: Int, obsolete: () -> Boolean): String {
    val response = complete(prompt, limit, obsolete)
    // Either end-of-sequence field is accepted. Any other stop, such as reaching the limit, throws
    // IncompleteModelOutput.
    if (response.optString("stop_type") != "eos" && !response.optBoolean("stopped_eos")) {
      throw IncompleteModelOutput()
    }
    return response.getString("content").trim()
  }

  private fun complete(prompt: String, maxTokens: Int, cancelled: () -> Boolean): JSONObject {
    // Every completion uses slot 0, the slot prepareInstruction warms, with prompt caching on and
    // temperature 0.
    val body = JSONObject()
      .put("prompt", prompt)
      .put("temperature", 0)
      .put("n_predict", maxTokens)
      .put("cache_prompt", true)
      .put("id_slot", 0)
      .put("stream", false)
      .toString()
    return request("POST", "/completion", body, cancelled)
  }

  private fun request(
    method: String,
    path: String,
    body: String,
    cancelled: () -> Boolean,
  ): JSONObject {
    val payload = body.toByteArray(Charsets.UTF_8)
    // Each request uses its own connection. Because the header sends Connection: close, readText
    // reads until the server closes the stream.
    LocalSocket().use { socket ->
      synchronized(this) {
        // Registering the socket under the lock lets interruptRequest close it. A closed or
        // already cancelled state throws IllegalStateException before connecting.
        check(!closed && !cancelled())
        activeSocket = socket
      }
      val worker = Thread.currentThread()
      val finished = AtomicBoolean(false)
      // Schließt den Socket, sobald die Anfrage unterbrochen oder hinfällig wird.
      val watcher = Thread({
        while (!finished.get()) {
          // Closing the socket makes the worker's blocking read fail with an exception.
          if (worker.isInterrupted || cancelled()) {
            runCatching { socket.shutdownInput() }
            runCatching { socket.close() }
            break
          }
          try {
            Thread.sleep(50)
          } catch (_: InterruptedException) {
            break
          }
        }
      }, "consierge-local-cancel").apply { isDaemon = true; start() }
      try {
        socket.connect(LocalSocketAddress(endpoint.path, LocalSocketAddress.Namespace.FILESYSTEM))
        socket.soTimeout = 35_000
        socket.outputStream.write(
          (
            "$method $path HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" +
              "Content-Type: application/json\r\nContent-Length: ${payload.size}\r\n\r\n"
            ).toByteArray(Charsets.US_ASCII),
        )
        socket.outputStream.write(payload)
        val raw = socket.inputStream.bufferedReader().readText()
        val split = raw.indexOf("\r\n\r\n")
        // Only status 200 is accepted, and the body is everything after the first blank line. For
        // example, a 503 reply throws IOException.
        if (!raw.startsWith("HTTP/1.1 200 ") || split < 0) throw IOException("Modell noch nicht bereit.")
        return JSONObject(raw.substring(split + 4))
      } finally {
        finished.set(true)
        watcher.interrupt()
        // The field is cleared only if it still holds this socket.
        synchronized(this) { if (activeSocket === socket) activeSocket = null }
      }
    }
  }

  @Synchronized
  fun interruptRequest() {
    // Aborts only the current request. Later calls open new sockets.
    activeSocket?.let {
      runCatching { it.shutdownInput() }
      runCatching { it.close() }
    }
  }

  @Synchronized
  override fun close() {
    closed = true
    interruptRequest()
    val previous = process
    process = null
    if (previous != null) {
      // Das Schließen von stdin lässt den Wächter im Shell-Wrapper den Server beenden.
      runCatching { previous.outputStream.close() }
      try {
        // Waits up to one second for the guard to kill the server before destroying the process.
        if (!previous.waitFor(1_000, TimeUnit.MILLISECONDS)) previous.destroy()
      } catch (_: InterruptedException) {
        // Restores the interrupt flag that waitFor cleared.
        Thread.currentThread().interrupt()
        previous.destroy()
      }
    }
    endpoint.delete()
  }
}
