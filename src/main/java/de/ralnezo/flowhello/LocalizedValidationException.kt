/*
 * An argument exception whose message is built by calling the supplied lambda on every read.
 */
package de.ralnezo.flowhello

internal class LocalizedValidationException(
    private val text: () -> String,
) : IllegalArgumentException() {
    override val message: String
        get() = text()
}
