/*
 * Picks one route per take from three flags. localOnly overrides server, and server overrides
 * live; with no flag set the route is LOCAL.
 */
package de.ralnezo.flowhello

/** Recognition route for one dictation take. */
enum class DictationRoute {
    LOCAL,
    LOCAL_LIVE,
    SERVER,
    PRIVATE_LOCAL;

    companion object {
        fun forTake(localOnly: Boolean, server: Boolean, live: Boolean): DictationRoute = when {
            localOnly -> PRIVATE_LOCAL
            server -> SERVER
            live -> LOCAL_LIVE
            else -> LOCAL
        }
    }
}
