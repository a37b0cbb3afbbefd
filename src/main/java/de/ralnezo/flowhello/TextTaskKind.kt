/*
 * Lists the five operations TextTask.run routes by kind.
 */
package de.ralnezo.flowhello

enum class TextTaskKind { PRESERVE, REWRITE, TRANSLATE, PROMPT, REPLY }
