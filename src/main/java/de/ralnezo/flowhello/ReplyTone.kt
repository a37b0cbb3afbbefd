/*
 * Defines the reply tones a user can choose from, each bundling a label and a description string
 * resource, an icon and a direction text passed to the model. Entries keep only resource ids, and
 * the label, description and option getters build their text from those ids on each read.
 */
package de.ralnezo.flowhello

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

enum class ReplyTone(
    @StringRes private val labelRes: Int,
    @StringRes private val descriptionRes: Int,
    @DrawableRes val icon: Int,
    /** Extra instruction handed to the model for this tone. */
    val direction: String
) {
    /**
     * NEUTRAL is the only entry with an empty direction, so choosing it adds no tone instruction
     * of its own.
     */
    NEUTRAL(
        R.string.ui_neutral,
        R.string.ui_keeps_the_selected_writing_style_without_adding_a_mood,
        R.drawable.opt_original,
        ""
    ),
    WARM(R.string.ui_warm, R.string.ui_use_a_warm_friendly_and_personal_tone,
        R.drawable.opt_social, "Formuliere besonders herzlich und zugewandt."),
    ROMANTIC(R.string.ui_romantic, R.string.ui_affectionate_and_loving_without_inventing_shared_experiences,
        R.drawable.ic_tone_romantic,
        "Formuliere liebevoll, gefühlvoll und romantisch. " +
            "Erfinde keine Beziehungsgeschichte oder gemeinsamen Erlebnisse."),
    FLIRTY(R.string.ui_flirty, R.string.ui_reply_playfully_charmingly_and_with_gentle_teasing,
        R.drawable.ic_tone_flirty,
        "Formuliere spielerisch, charmant und leicht flirtend mit passendem Wortwitz."),
    SPICY(R.string.ui_spicy, R.string.ui_flirt_more_intensely_and_build_tension_with_suitable_hints,
        R.drawable.ic_tone_spicy,
        "Formuliere intensiv flirtend, neckend und mit anzüglichen Andeutungen. " +
            "Erfinde keine Handlungen oder Zusagen.");

    /**
     * Resolved through uiString on every access rather than stored in the entry.
     */
    val label: String get() = uiString(labelRes)
    val description: String get() = uiString(descriptionRes)

    /** Entry as a menu option. */
    val option: MenuOption get() = MenuOption(label, description, icon)
}
