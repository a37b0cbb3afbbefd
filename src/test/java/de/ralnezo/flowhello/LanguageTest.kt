package de.ralnezo.flowhello

import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The app language set in the language section. Robolectric's ShadowLocaleManager only stores the
 * application locales per package (and reads system locales from the system configuration); it
 * recreates nothing, so the screens are launched anew after each choice, as Android recreates them.
 */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @Test
    fun choosingALanguageShowsHomeAndSettingsInIt() {
        choose("App language", "System default", "Deutsch")
        val germanHome = Screens.texts(Screens.home())
        for (text in listOf("Diktat bereit", "Personalisieren", "Wörterbuch", "Werkzeuge", "App-Sprache")) {
            assertTrue("$text in $germanHome", text in germanHome)
        }
        val germanSettings = Screens.texts(Screens.fromHome("App-Sprache"))
        for (text in listOf("Deutsch", "Wähle die Sprache von Consierge unabhängig von der Sprache deines Handys.")) {
            assertTrue("$text in $germanSettings", text in germanSettings)
        }

        choose("App-Sprache", "Deutsch", "English")
        val englishHome = Screens.texts(Screens.home())
        for (text in listOf("Dictation ready", "Personalize", "Dictionary", "Tools", "App language")) {
            assertTrue("$text in $englishHome", text in englishHome)
        }
        val englishSettings = Screens.texts(Screens.fromHome("App language"))
        for (text in listOf("English", "Choose the language of Consierge independently of your phone's language.")) {
            assertTrue("$text in $englishSettings", text in englishSettings)
        }
    }

    /** Opens the language section from the home row [row], taps its row showing [current] and picks [option]. */
    private fun choose(row: String, current: String, option: String) {
        val settings = Screens.fromHome(row)
        Screens.click(settings, current)
        val menu = ShadowDialog.getLatestDialog().window!!.decorView
        val view = Screens.find(menu, option) ?: error("no \"$option\" in ${AppStart.visibleTexts(menu)}")
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        ShadowLooper.idleMainLooper()
    }
}
