package de.ralnezo.flowhello

/** Learns a writing-style example from text selected in another app (ACTION_PROCESS_TEXT). */
class OwnExampleActivity : AdaptiveStyleActivity()
