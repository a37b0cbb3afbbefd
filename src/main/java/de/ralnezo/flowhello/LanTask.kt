package de.ralnezo.flowhello

/**
 * Work that can be routed to a LAN server. The order is the row order on the LAN screen.
 */
enum class LanTask { REPLY, CLEANUP }
