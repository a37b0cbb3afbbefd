package de.ralnezo.flowhello

/** Text shared or selected in another app; a text over the limit keeps only [tooLong]. */
class SharedReplySource private constructor(val text: String, val tooLong: Boolean) {
    companion object {
        private const val MAX_LENGTH = 1200

        /** Null without text; the trimmed text, or an empty source marked too long. */
        fun read(value: CharSequence?): SharedReplySource? {
            val trimmed = value?.trim() ?: return null
            return if (trimmed.length > MAX_LENGTH) SharedReplySource("", true)
            else SharedReplySource(trimmed.toString(), false)
        }
    }
}
