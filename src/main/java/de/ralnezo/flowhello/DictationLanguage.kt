/*
 * Defines the three dictation language choices, each with a label resource and an optional server
 * hint code, and reads the saved choice from SharedPreferences, storing a default on the first
 * read.
 */
package de.ralnezo.flowhello

import android.content.SharedPreferences

/** User-selected dictation language. */
enum class DictationLanguage(private val labelRes: Int, val serverHint: String?) {
    AUTO(R.string.ui_automatic, null),
    DE(R.string.ui_deutsch, "de"),
    EN(R.string.ui_english, "en");

    val label: String get() = uiString(labelRes)

    companion object {
        const val KEY = "dictationLanguage"
        fun from(prefs: SharedPreferences): DictationLanguage {
            // A stored name that matches no constant falls back to AUTO without overwriting the
            // stored value.
            prefs.getString(KEY, null)?.let { saved ->
                return values().firstOrNull { it.name == saved } ?: AUTO
            }
            // Existing settings from an earlier setup default to German; fresh installs to automatic.
            val evidenceExists = listOf("setupStep", "armed", "fastMode", "liveEditing", "style_chat", "server")
                .any(prefs::contains)
            val language = if (evidenceExists) DE else AUTO
            // Once the default is stored, later calls take the saved branch, so the evidence check
            // above runs only while no value is stored.
            prefs.edit().putString(KEY, language.name).apply()
            return language
        }
    }
}
