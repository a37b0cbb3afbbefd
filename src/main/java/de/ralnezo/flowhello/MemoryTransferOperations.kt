/*
 * Allows one memory transfer at a time: begin hands out a token with a rising operation number, or
 * null while one is active, and finish clears it only for that exact token, so a stale token left
 * by cancel returns false.
 */
package de.ralnezo.flowhello

class MemoryTransferOperations {
    data class Token(val operation: Long, val memory: Long, val style: Long)

    var active: Token? = null
        private set
    private var next = 0L

    fun begin(memory: Long, style: Long): Token? {
        if (active != null) return null
        active = Token(++next, memory, style)
        return active
    }

    fun owns(token: Token) = active == token

    fun isCurrent(token: Token, memory: Long, style: Long) =
        owns(token) && token.memory == memory && token.style == style

    fun finish(token: Token): Boolean {
        if (!owns(token)) return false
        active = null
        return true
    }

    fun cancel() { active = null }
}
