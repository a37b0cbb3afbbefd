/*
 * Levels of learning scope, matching the category, app and chat ids.
 */
package de.ralnezo.flowhello

enum class AdaptiveKind { CATEGORY, APP, CHAT }
