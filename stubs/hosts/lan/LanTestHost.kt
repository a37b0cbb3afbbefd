// The project's own test host for the LAN model server stand-in: the app talks only to private IPv4 addresses
// (LanDiscovery.selectGatewayAddresses), so the stand-in runs in a network namespace of its own, joined to this host
// by a veth pair on a private /30. Needs root and iproute2's `ip`.
package de.ralnezo.flowhello.standin

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Makes the namespace and the veth pair (a /30 in 10.231.0.0/16 chosen by this process's id), starts
 * [LanModelServer] inside it with [models] ([loaded] of them loaded) and reads its pairing [blob].
 * [close] stops the server and removes both again.
 */
class LanTestHost(name: String, models: List<String>, loaded: List<String>) : AutoCloseable {
    private val pid = ProcessHandle.current().pid()
    private val namespace = "flowhello-lan-$pid"
    private val hostLink = "fhl${pid % 100_000}h"
    private val base = (pid % 16_384).toInt() * 4
    /** The server's address inside the namespace; this host's end of the pair is the one before it. */
    val address = "10.231.${base / 256}.${base % 256 + 2}"
    private val server: Process
    /** The pairing JSON the server printed. */
    val blob: String

    init {
        val inner = "fhl${pid % 100_000}n"
        remove()
        ip("netns", "add", namespace)
        ip("link", "add", hostLink, "type", "veth", "peer", "name", inner)
        ip("link", "set", inner, "netns", namespace)
        ip("addr", "add", "10.231.${base / 256}.${base % 256 + 1}/30", "dev", hostLink)
        ip("link", "set", hostLink, "up")
        ip("-n", namespace, "addr", "add", "$address/30", "dev", inner)
        ip("-n", namespace, "link", "set", inner, "up")
        server = ProcessBuilder("ip", "netns", "exec", namespace, File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"), LanModelServer::class.java.name,
            address, "0", name, models.joinToString(","), loaded.joinToString(","))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        blob = try {
            CompletableFuture.supplyAsync { server.inputStream.bufferedReader().readLine() }.get(60, TimeUnit.SECONDS)
                ?: error("LAN stand-in ended without a pairing blob")
        } catch (e: Exception) { close(); throw e }
        // Removes them also when the run ends without close().
        Runtime.getRuntime().addShutdownHook(Thread(::close))
    }

    override fun close() {
        server.destroy()
        server.waitFor(10, TimeUnit.SECONDS)
        remove()
    }

    private fun remove() {
        ip("link", "del", hostLink, check = false)
        ip("netns", "del", namespace, check = false)
    }

    private fun ip(vararg args: String, check: Boolean = true) {
        val run = ProcessBuilder("ip", *args).redirectErrorStream(true).start()
        val output = run.inputStream.readBytes().toString(Charsets.UTF_8)
        check(run.waitFor() == 0 || !check) { "ip ${args.joinToString(" ")}: $output" }
    }
}
