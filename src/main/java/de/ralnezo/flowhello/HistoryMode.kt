/*
 * Defines history retention modes, each with a display label, a duration in milliseconds and a
 * limit.
 */
package de.ralnezo.flowhello

enum class HistoryMode(private val labelRes: Int, val duration: Long, val limit: Int) {
    OFF(R.string.ui_off, 0L, 0), SESSION(R.string.ui_15_minutes, 15L * 60_000L, 10), DAY(R.string.ui_24_hours, 24L * 60L * 60_000L, 100);
    val label: String get() = uiString(labelRes)

    companion object {
        fun read(stored: String?, legacy: Boolean): HistoryMode =
            if (stored == null && legacy) SESSION else values().firstOrNull { it.name == stored } ?: OFF
    }
}
