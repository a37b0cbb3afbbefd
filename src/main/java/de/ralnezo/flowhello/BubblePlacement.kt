/*
 * Centres a widened bubble on its compact position, clamped between min and end minus width.
 */
package de.ralnezo.flowhello

object BubblePlacement {
    fun start(compactStart: Int, compactWidth: Int, width: Int, min: Int, end: Int): Int =
        (compactStart - (width - compactWidth) / 2).coerceIn(min, (end - width).coerceAtLeast(min))
}
