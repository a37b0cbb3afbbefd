package de.ralnezo.flowhello

internal class ClearReplyRecord3a(private val service: HelloService) : () -> Unit {
    /**
     * Carries no state; each call simply runs service.clearReply with no arguments.
     */
    override fun invoke() {
        service.clearReply()
    }
}
