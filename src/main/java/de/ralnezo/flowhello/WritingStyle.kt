package de.ralnezo.flowhello

/** Writing style applied to transcribed text, with its localized UI label. */
enum class WritingStyle(private val labelRes: Int) {
    ORIGINAL(R.string.ui_original),
    CASUAL(R.string.ui_casual),
    BUSINESS(R.string.ui_business),
    SOCIAL(R.string.ui_social),
    RELAXED(R.string.ui_very_casual),
    ENTHUSIASTIC(R.string.ui_enthusiastic);

    val label: String get() = uiString(labelRes)
}
