/*
 * Builds the menu entries for processing mode, writing style, button symbol, button size and
 * button opacity as lists of MenuOption. Each property is a getter, so its list and uiString
 * lookups are rebuilt on every read rather than cached.
 */
package de.ralnezo.flowhello

object MenuOptions {
    /**
     * The three processing entries are fixed, and each pairs a title and description with its own
     * icon.
     */
    val processing: List<MenuOption> get() = listOf(
        MenuOption(uiString(R.string.ui_off), uiString(R.string.ui_inserts_recognized_text_with_your_writing_rules_skips_model_corre), R.drawable.opt_original),
        MenuOption(uiString(R.string.ui_fast_spokenly), uiString(R.string.ui_cleans_up_slips_of_the_tongue_after_release_for_short_messages_wi), R.drawable.opt_fast),
        MenuOption(uiString(R.string.ui_thorough_qwen), uiString(R.string.ui_edits_free_form_wording_during_dictation_finishing_may_take_longe), R.drawable.opt_review),
    )
    /**
     * The when blocks cover every WritingStyle entry with no else, so a new entry needs a
     * description and icon here before the code compiles; CASUAL and RELAXED share one icon, as do
     * SOCIAL and ENTHUSIASTIC.
     */
    val styles: List<MenuOption> get() = WritingStyle.entries.map {
        MenuOption(it.label, when (it) {
            WritingStyle.ORIGINAL -> uiString(R.string.ui_keeps_recognized_punctuation_useful_for_dictation_that_should_sta)
            WritingStyle.CASUAL -> uiString(R.string.ui_omits_the_final_period_in_prose_suits_short_chat_messages)
            WritingStyle.BUSINESS -> uiString(R.string.ui_adds_a_final_period_to_prose_where_needed_does_not_affect_the_sub)
            WritingStyle.SOCIAL -> uiString(R.string.ui_turns_hashtag_berlin_into_berlin_and_omits_the_final_period)
            WritingStyle.ENTHUSIASTIC -> uiString(R.string.ui_emphasizes_positive_statements_with_an_exclamation_mark)
            WritingStyle.RELAXED -> uiString(R.string.ui_lowercases_common_words_and_omits_the_final_period)
        }, when (it) {
            WritingStyle.ORIGINAL -> R.drawable.opt_original
            WritingStyle.CASUAL, WritingStyle.RELAXED -> R.drawable.opt_casual
            WritingStyle.BUSINESS -> R.drawable.opt_business
            WritingStyle.SOCIAL -> R.drawable.opt_social
            WritingStyle.ENTHUSIASTIC -> R.drawable.opt_social
        })
    }
    val symbols: List<MenuOption> get() = listOf(
        MenuOption(uiString(R.string.ui_microphone), uiString(R.string.ui_shows_a_microphone_when_the_button_is_waiting_for_dictation), R.drawable.opt_mic),
        MenuOption(uiString(R.string.ui_sound_wave), uiString(R.string.ui_shows_five_bars_as_a_compact_speech_symbol), R.drawable.opt_wave),
        MenuOption(uiString(R.string.ui_dot), uiString(R.string.ui_shows_only_a_small_dot_in_the_center_of_the_button), R.drawable.opt_dot),
    )
    val sizes: List<MenuOption> get() = Personalization.sizes.map {
        // Descriptions match only the exact values 28, 34 and 40, and any other size gets the
        // largest-size text. The preview dot is two thirds of the size with integer division, so
        // 34 gives 22 and 28 gives 18.
        MenuOption("$it dp", when (it) {
            28 -> uiString(R.string.ui_extra_compact_keeps_more_of_the_text_field_visible)
            34 -> uiString(R.string.ui_compact_default_size_for_everyday_use)
            40 -> uiString(R.string.ui_slightly_larger_and_easier_to_find_among_other_controls)
            else -> uiString(R.string.ui_largest_size_clearly_stands_out_from_the_text_field)
        }, R.drawable.opt_dot, iconSize = it * 2 / 3)
    }
    val opacities: List<MenuOption> get() = Personalization.opacities.map {
        // Only 20, 40, 60 and 80 have their own descriptions, and any other value gets the fully
        // opaque text; the percentage itself becomes the icon opacity.
        MenuOption("$it %", when (it) {
            20 -> uiString(R.string.ui_very_transparent_the_button_fades_into_the_background_when_idle)
            40 -> uiString(R.string.ui_subtle_the_background_remains_clearly_visible_through_the_button)
            60 -> uiString(R.string.ui_semi_opaque_the_button_stands_out_moderately_from_the_input_field)
            80 -> uiString(R.string.ui_clearly_visible_the_background_shows_through_slightly)
            else -> uiString(R.string.ui_fully_opaque_the_button_displays_its_full_color)
        }, R.drawable.opt_dot, iconOpacity = it)
    }
}
