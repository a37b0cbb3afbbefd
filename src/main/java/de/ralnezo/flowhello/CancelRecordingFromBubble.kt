/*
 * No-argument callback that calls service.cancelRecording each time it runs.
 */
package de.ralnezo.flowhello

internal class CancelRecordingFromBubble(private val service: HelloService) : () -> Unit {
    override fun invoke() {
        service.cancelRecording()
    }
}
