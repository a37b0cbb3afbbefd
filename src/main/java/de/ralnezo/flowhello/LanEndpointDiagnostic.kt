/*
 * Holds one LAN endpoint's source, address, port, address family and network binding.
 */
package de.ralnezo.flowhello

data class LanEndpointDiagnostic(
    val source: String,
    val address: String,
    val port: Int,
    val addressFamily: String = "IPv4",
    val networkBound: Boolean
)
