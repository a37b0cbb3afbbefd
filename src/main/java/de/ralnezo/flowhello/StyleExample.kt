package de.ralnezo.flowhello

import android.content.SharedPreferences

/** Builds the settings preview: a short dictated sample shown before and
 *  after the writing rules of a style are applied. */
object StyleExample {

    fun preview(prefs: SharedPreferences, style: WritingStyle): String {
        // Every language other than EN gets the German sample.
        val language = DictationLanguage.from(prefs)
        val english = language == DictationLanguage.EN
        val before = if (english)
            "Um, thanks for today. Hashtag Team. Great."
        else
            "Ähm, danke für heute. Hashtag Team. Super."
        // With empty word and snippet lists and subject off, only the style's own rules and the fill setting
        // shape the preview.
        val after = WritingRules.apply(
            before,
            words = emptyList(),
            snippets = emptyList(),
            // Uses the style's fill setting; on by default except for ORIGINAL.
            removeFillers = prefs.getBoolean(
                "fill_${style.name}",
                style != WritingStyle.ORIGINAL,
            ),
            style = style,
            subject = false,
            language = if (english) TextLanguage.ENGLISH else TextLanguage.GERMAN,
        )
        // The resource is formatted with the sample first and the rewritten text second.
        return uiString(R.string.ui_dictated_1_s_nwritten_2_s, before, after)
    }
}
