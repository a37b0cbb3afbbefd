/*
 * Browses the local network over DNS-SD for one service type, resolves each service it finds, and
 * reports those whose TXT attributes and IPv4 LAN address pass checks. Every NSD callback is
 * re-posted to the main-thread handler, so the queue, the seen set and the resolving flag are used
 * only on that thread. An epoch counter stamps each run, and start, close and finish bump it so
 * that callbacks from stale runs do nothing. find wraps start in a blocking wait for one id, meant
 * for a background thread.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class LanDiscovery(context: Context) : AutoCloseable {
  class Found(val id: String, val name: String, val address: InetAddress,
    val port: Int, val network: Network?,
    val candidates: List<InetAddress> = listOf(address)) {
    /**
     * The address and every candidate must be a non-scoped IPv4 LAN address, there must be 1 to 8
     * candidates, and the port must be 1..65535; url relies on address being IPv4, so it needs no
     * brackets.
     */
    init {
      require(selectGatewayAddress(listOf(address)) != null && port in 1..65535)
      require(candidates.isNotEmpty() && candidates.size <= 8)
      require(candidates.all { selectGatewayAddress(listOf(it)) != null })
    }
    val url get() = "https://${address.hostAddress ?: error("Missing address")}:$port"
    override fun toString(): String = "Found(id=$id, name=$name)"
  }

  private val nsd = context.applicationContext.getSystemService(NsdManager::class.java)
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Both fields are changed only inside handler posts, by start and stopActive.
   */
  private var active: NsdManager.DiscoveryListener? = null
  private var timeout: Runnable? = null
  // Each start/close bumps the epoch so callbacks from earlier runs are ignored.
  private val epoch = AtomicInteger()

  fun start(durationMs: Long = 8_000, found: (Found) -> Unit, finished: () -> Unit = { }) {
    validateDurationMs(durationMs)
    // The ticket is taken on the caller's thread before posting, so a close() made right after
    // start() makes the posted block skip.
    val ticket = epoch.incrementAndGet()
    handler.post {
      if (epoch.get() != ticket) return@post
      // Ends any earlier run; its callbacks are already stale because the epoch has moved on.
      stopActive()
      val completed = AtomicBoolean(false)
      val queue = ArrayDeque<NsdServiceInfo>()
      val seen = LinkedHashSet<String>()
      var resolving = false
      // Resolves queued services one at a time.
      fun resolveNext() {
        if (!isCurrent(ticket) || resolving || queue.isEmpty()) return
        resolving = true
        val service = queue.removeFirst()
        try { nsd.resolveService(service, object : NsdManager.ResolveListener {
          override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) {
            handler.post { resolving = false; if (isCurrent(ticket)) resolveNext() }
          }
          override fun onServiceResolved(resolved: NsdServiceInfo) { handler.post {
            resolving = false
            if (!isCurrent(ticket)) return@post
            val id = attribute(resolved, ATTR_ID)
            // The id must round-trip through UUID unchanged, ignoring case: "1-2-3-4-5" parses but
            // prints as 00000001-0002-0003-0004-000000000005, so it is rejected.
            val validId = runCatching { UUID.fromString(id).toString().equals(id, true) }.getOrDefault(false)
            if (validId && attribute(resolved, ATTR_PROTO) == "1" && attribute(resolved, ATTR_TLS) == "1"
              && attribute(resolved, ATTR_AUTH) == "bearer" && resolved.port in 1..65535) {
              val gatewayAddresses = buildList {
                // Addresses from both sources are merged here, and selectGatewayAddresses removes
                // repeats by their text form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) addAll(resolved.hostAddresses)
                addAll(listOfNotNull(resolved.host))
              }
              val selectedAddress = selectGatewayAddress(gatewayAddresses)
              // selectedAddress equals the first candidate, which keeps Found's checks consistent.
              if (selectedAddress != null) found(Found(id, resolved.serviceName.take(80), selectedAddress,
                resolved.port, resolved.network, selectGatewayAddresses(gatewayAddresses)))
            }
            // Runs after both accepted and rejected results so the queue keeps draining.
            resolveNext()
          } }
        }) } catch (e: RuntimeException) { resolving = false; resolveNext() }
      }
      val listener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
          handler.post { finish(completed, finished, ticket) }
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        override fun onDiscoveryStarted(serviceType: String) = Unit
        override fun onServiceFound(service: NsdServiceInfo) { handler.post {
          if (isCurrent(ticket) && service.serviceType.trimEnd('.')
              .equals(TYPE.trimEnd('.'), true) && seen.size < 32 && seen.add(service.serviceName)) {
            queue.add(service)
            resolveNext()
          }
        } }
        override fun onServiceLost(service: NsdServiceInfo) = Unit
        override fun onDiscoveryStopped(serviceType: String) {
          handler.post { finish(completed, finished, ticket) }
        }
      }
      active = listener
      // Caps the run at durationMs even if discovery never stops by itself.
      Runnable { finish(completed, finished, ticket) }.also { timeout = it; handler.postDelayed(it, durationMs) }
      try { nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
      catch (e: RuntimeException) { finish(completed, finished, ticket) }
    }
  }

  override fun close() {
    val ticket = epoch.incrementAndGet()
    // If a newer start has already bumped the epoch, this stop is skipped so that run is left
    // alone. Runs ended this way never call finished.
    handler.post { if (epoch.get() == ticket) stopActive() }
  }

  private fun stopActive() {
    timeout?.let(handler::removeCallbacks); timeout = null
    active?.let { runCatching { nsd.stopServiceDiscovery(it) } }
    active = null
  }

  private fun isCurrent(ticket: Int) = epoch.get() == ticket

  private fun finish(completed: AtomicBoolean, finished: () -> Unit, ticket: Int) {
    // Bumping the epoch first makes the onDiscoveryStopped caused by stopActive a no-op, and
    // completed lets finished run at most once.
    if (isCurrent(ticket)) { epoch.incrementAndGet(); stopActive(); if (completed.compareAndSet(false, true)) finished() }
  }

  private fun attribute(service: NsdServiceInfo, key: String): String =
    service.attributes[key]?.toString(Charsets.UTF_8).orEmpty()

  companion object {
    const val TYPE = "_consierge-llm._tcp."
    private const val ATTR_ID = "id"; private const val ATTR_PROTO = "proto"
    private const val ATTR_TLS = "tls"; private const val ATTR_AUTH = "auth"

    // Site-local, link-local or IPv6 unique local (fc00::/7).
    fun isLanAddress(address: InetAddress): Boolean =
      address.isSiteLocalAddress || address.isLinkLocalAddress ||
        (address.address.size == 16 && address.address[0].toInt() and 0xfe == 0xfc)

    fun selectGatewayAddress(addresses: Iterable<InetAddress>): InetAddress? =
      selectGatewayAddresses(addresses).firstOrNull()

    fun selectGatewayAddresses(addresses: Iterable<InetAddress>): List<InetAddress> {
      // Only IPv4 addresses pass, so the IPv6 branch of isLanAddress never applies here; addresses
      // whose text contains '%' are dropped.
      val lanAddresses = addresses.filter { it is Inet4Address && isLanAddress(it) &&
        it.hostAddress?.contains('%') == false }
      return lanAddresses.distinctBy { it.hostAddress }.take(8)
    }

    fun validateDurationMs(durationMs: Long) {
      require(durationMs in 100..15_000)
    }

    fun find(context: Context, id: String, durationMs: Long = 450, cancelled: () -> Boolean = { false }): Found? {
      validateDurationMs(durationMs)
      // Blocking on the main looper would deadlock, because every discovery callback is delivered
      // there.
      check(Looper.myLooper() != Looper.getMainLooper())
      if (cancelled() || Thread.currentThread().isInterrupted) return null
      var result: Found? = null
      val done = CountDownLatch(1); val discovery = LanDiscovery(context)
      discovery.start(durationMs, {
        // The match ignores case; the latch is released by a match or by the run finishing.
        if (it.id.equals(id, true)) { result = it; done.countDown() }
      }, done::countDown)
      try {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(durationMs)
        while (!cancelled() && !Thread.currentThread().isInterrupted) {
          val remaining = deadline - System.nanoTime()
          // Waits in slices of at most 50 ms so that cancelled() is polled: 450 ms gives about
          // nine slices.
          if (remaining <= 0 || done.await(minOf(remaining, TimeUnit.MILLISECONDS.toNanos(50)),
              TimeUnit.NANOSECONDS)) break
        }
      } catch (error: InterruptedException) {
        // The interrupt flag is restored before throwing so that callers still see it.
        Thread.currentThread().interrupt()
        throw CancellationException("LAN discovery interrupted").apply { initCause(error) }
      } finally { discovery.close() }
      // Cancellation noticed after the wait discards any match.
      return if (cancelled() || Thread.currentThread().isInterrupted) null else result
    }
  }
}
