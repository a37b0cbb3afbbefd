/*
 * Value that pairs a pkg with a key; equality compares both fields.
 */
package de.ralnezo.flowhello

data class ExplicitChatBinding(val pkg: String, val key: String)
