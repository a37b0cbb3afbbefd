/*
 * Callback object that hands each button it receives to service.appearance.
 */
package de.ralnezo.flowhello

internal class AppearanceOfEdits(private val service: HelloService) : (SpeechButton) -> Unit {
    override fun invoke(button: SpeechButton) {
        service.appearance(button)
    }
}
