/*
 * Stores a SHA-256 digest of text plus a cursor, so that later text and cursor can be compared
 * without keeping the text. The digest is a List, so data-class equality compares contents. Null
 * text matches only null.
 */
package de.ralnezo.flowhello

import java.security.MessageDigest

internal data class DeliverySnapshot private constructor(
    private val digest: List<Byte>?,
    private val cursor: Int
) {
    fun matches(text: CharSequence?, position: Int): Boolean = cursor == position && digest == hash(text)

    companion object {
        private fun hash(text: CharSequence?): List<Byte>? = text?.toString()?.toByteArray()
            ?.let { MessageDigest.getInstance("SHA-256").digest(it).toList() }

        fun capture(text: CharSequence?, cursor: Int): DeliverySnapshot =
            DeliverySnapshot(hash(text), cursor)
    }
}
