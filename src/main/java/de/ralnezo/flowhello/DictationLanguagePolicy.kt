/*
 * Classifies dictated text as German or English by matching its letter-only words against two
 * small keyword sets. The user's language preference settles texts that contain neither set, and
 * it also overrides German-only hits when the preference is English.
 */
package de.ralnezo.flowhello

import java.util.Locale

object DictationLanguagePolicy {
    private val tokens = Regex("\\p{L}+")
    private val germanWords = "der die das den dem des ein eine einer einen einem ich wir sie ihr ist sind zum zur bitte hallo danke und oder für mit nicht nein mein meine deinem deinen heute morgen termin uhr treffen schick donnerstag freitag heißt absatz zeile punkt".split(' ').toSet()
    private val englishWords = "the please hello thanks thank you your we are is would should could does did not no and for with from at to of on my our their this that tomorrow today send meet see it has have new paragraph item".split(' ').toSet()

    fun textLanguage(text: String, preference: DictationLanguage): TextLanguage {
        // Locale.ROOT keeps lowercasing independent of the device locale, and the regex drops
        // digits and punctuation: "Termin um 9 Uhr." yields {termin, um, uhr}.
        val words = tokens.findAll(text.lowercase(Locale.ROOT)).map(MatchResult::value).toSet()
        val german = words.any(germanWords::contains)
        val english = words.any(englishWords::contains)
        // Hits from both sets, e.g. "hallo" and "please", give UNDETERMINED whatever the
        // preference.
        if (german && english) return TextLanguage.UNDETERMINED
        if (english) return TextLanguage.ENGLISH
        if (german) return if (preference == DictationLanguage.EN) TextLanguage.UNDETERMINED else TextLanguage.GERMAN
        // With no keyword hit, DE and EN fall back to their own language and AUTO stays
        // undetermined.
        return when (preference) {
            DictationLanguage.EN -> TextLanguage.ENGLISH
            DictationLanguage.DE -> TextLanguage.GERMAN
            DictationLanguage.AUTO -> TextLanguage.UNDETERMINED
        }
    }
}
