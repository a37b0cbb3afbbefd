/*
 * Source of update streams; open may throw IOException, and close does nothing by default.
 */
package de.ralnezo.flowhello

import java.io.IOException
import java.io.InputStream

internal fun interface AppUpdateTransport {
    @Throws(IOException::class)
    fun open(url: String): InputStream
    fun close() = Unit
}
