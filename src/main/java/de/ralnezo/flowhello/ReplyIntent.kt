/*
 * Reply goals; all but CUSTOM appear in the ReplyChoices menu.
 */
package de.ralnezo.flowhello

enum class ReplyIntent { NEUTRAL, ASK, DECLINE, ACCEPT, CUSTOM, SMALLTALK }
