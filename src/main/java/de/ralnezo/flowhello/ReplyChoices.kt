/*
 * Supplies the reply-goal and writing-style menus as lists of MenuOption, each pairing a localized
 * title and description with an icon. The values list and the options list are kept in the same
 * order, so a selected index in options maps to the ReplyIntent at that index in values; CUSTOM
 * has no menu entry. Both menu lists are getters, so each access builds fresh options and resolves
 * the strings through uiString at that moment.
 */
package de.ralnezo.flowhello

/** Reply goals and writing styles offered as menu options. */
object ReplyChoices {
    /**
     * Order must match options entry for entry: index 0 is NEUTRAL, 1 SMALLTALK, 2 ASK, 3 DECLINE,
     * 4 ACCEPT; reordering either list alone would pair a title with the wrong intent.
     */
    val values = listOf(
        ReplyIntent.NEUTRAL,
        ReplyIntent.SMALLTALK,
        ReplyIntent.ASK,
        ReplyIntent.DECLINE,
        ReplyIntent.ACCEPT
    )

    val options: List<MenuOption>
        get() {
            return listOf(
                MenuOption(
                    uiString(R.string.ui_reply_neutrally),
                    uiString(R.string.ui_composes_a_factual_reply_and_leaves_personal_decisions_open),
                    R.drawable.opt_original
                ),
                MenuOption(
                    uiString(R.string.ui_continue_smalltalk),
                    uiString(R.string.ui_picks_up_what_was_said_and_continues_with_a_suitable_follow_up_qu),
                    R.drawable.ic_responder
                ),
                MenuOption(
                    uiString(R.string.ui_ask_a_follow_up_question),
                    uiString(R.string.ui_asks_about_an_unresolved_point_in_the_message),
                    R.drawable.art_chat
                ),
                MenuOption(
                    uiString(R.string.ui_decline_politely),
                    uiString(R.string.ui_communicates_your_refusal_politely),
                    R.drawable.art_pen
                ),
                MenuOption(
                    uiString(R.string.ui_accept),
                    uiString(R.string.ui_confirms_your_wish_to_accept_the_proposal),
                    R.drawable.opt_casual
                )
            )
        }

    val styles: List<MenuOption>
        get() {
            // Follows the declaration order of WritingStyle.entries; the when has no else branch,
            // so it compiles only while it covers every entry, and adding a style forces a new
            // case here. Titles come from each style's label rather than from string resources.
            return WritingStyle.entries.map { style ->
                when (style) {
                    WritingStyle.CASUAL -> MenuOption(
                        style.label,
                        uiString(R.string.ui_composes_a_casual_concise_reply_like_a_personal_chat),
                        R.drawable.opt_casual
                    )
                    WritingStyle.BUSINESS -> MenuOption(
                        style.label,
                        uiString(R.string.ui_composes_a_polite_factual_reply_for_work_conversations),
                        R.drawable.opt_business
                    )
                    WritingStyle.SOCIAL -> MenuOption(
                        style.label,
                        uiString(R.string.ui_composes_a_friendly_informal_reply),
                        R.drawable.opt_social
                    )
                    WritingStyle.ENTHUSIASTIC -> MenuOption(
                        style.label,
                        uiString(R.string.ui_emphasizes_positive_statements_with_an_exclamation_mark),
                        R.drawable.opt_social
                    )
                    WritingStyle.RELAXED -> MenuOption(
                        style.label,
                        uiString(R.string.ui_lowercases_common_words_and_omits_the_final_period),
                        R.drawable.opt_casual
                    )
                    WritingStyle.ORIGINAL -> MenuOption(
                        style.label,
                        uiString(R.string.ui_composes_the_reply_naturally_and_neutrally),
                        R.drawable.opt_original
                    )
                }
            }
        }
}
