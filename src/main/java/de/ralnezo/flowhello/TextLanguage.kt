/*
 * Language label for a text: German, English, or undetermined.
 */
package de.ralnezo.flowhello

enum class TextLanguage { GERMAN, ENGLISH, UNDETERMINED }
