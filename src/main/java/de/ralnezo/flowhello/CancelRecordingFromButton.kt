/*
 * Each invocation just calls cancelRecording on the held service.
 */
package de.ralnezo.flowhello

internal class CancelRecordingFromButton(private val service: HelloService) : () -> Unit {
    override fun invoke() {
        service.cancelRecording()
    }
}
