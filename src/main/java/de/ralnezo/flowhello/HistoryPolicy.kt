package de.ralnezo.flowhello

object HistoryPolicy {
    fun remaining(at: HistoryTime, now: HistoryTime, mode: HistoryMode): Long {
        // Records from another boot, or with clocks running backwards, count as expired; DAY also
        // requires a non-negative boot id.
        val traceable = mode != HistoryMode.OFF && now.boot == at.boot && (now.boot >= 0 || mode != HistoryMode.DAY) && at.wall > 0L && at.elapsed >= 0L && now.wall >= at.wall && now.elapsed >= at.elapsed
        if (!traceable) return 0L
        // Use per-dimension maximum: if one clock is abnormal or frozen by suspend,
        // the other still limits how long the record may remain usable.
        val age = maxOf(now.wall - at.wall, now.elapsed - at.elapsed)
        return (mode.duration - age).coerceAtLeast(0L)
    }
}
