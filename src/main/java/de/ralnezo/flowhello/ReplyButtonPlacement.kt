/*
 * Computes a button position next to an anchor rectangle inside bounds, trying right, left, above
 * and below in that order. It returns null when the bounds are smaller than the button or no side
 * fits.
 */
package de.ralnezo.flowhello

/** Platzwahl der Antwort-Schaltfläche neben einem Anker (erster Treffer gewinnt). */
data class ReplyButtonPlacement(val x: Int, val y: Int) {
    companion object {
        /**
         * Sucht rechts, links, oberhalb und unterhalb des Ankers einen Platz innerhalb
         * des Bereichs; ohne passenden Platz wird null geliefert.
         */
        fun fit(
            left: Int,
            right: Int,
            top: Int,
            bottom: Int,
            anchor: Int,
            anchorTop: Int,
            anchorWidth: Int,
            anchorHeight: Int,
            gap: Int,
            size: Int
        ): ReplyButtonPlacement? {
            if (right - left < size ||
                bottom - top < size) return null
            // The button is centred on the anchor vertically and clamped into the bounds; for
            // example, anchorTop 100, anchorHeight 40 and size 20 give y 110.
            val centeredY = anchorTop + (anchorHeight - size) / 2
            val y = centeredY.coerceIn(top, bottom - size)
            val x = anchor + anchorWidth + gap
            if (x + size <= right) {
                return ReplyButtonPlacement(x.coerceAtLeast(left), y)
            }

            // With right 200, anchor 150, anchorWidth 40, gap 8 and size 20, the right-side x of
            // 198 overflows (218 > 200), so this yields 122.
            val leftX = anchor - gap - size
            if (leftX >= left) {
                return ReplyButtonPlacement(leftX.coerceAtMost(right - size), y)
            }

            // For the above and below positions, the button is centred on the anchor horizontally
            // and clamped into the bounds.
            val horizontal = (anchor + (anchorWidth - size) / 2)
                .coerceIn(left, right - size)
            val aboveY = anchorTop - gap - size
            if (aboveY >= top) {
                return ReplyButtonPlacement(horizontal, aboveY.coerceAtMost(bottom - size))
            }

            val belowY = anchorTop + anchorHeight + gap
            if (belowY + size <= bottom) {
                return ReplyButtonPlacement(horizontal, belowY.coerceAtLeast(top))
            }

            return null
        }
    }
}
