/*
 * Maps each failure the app can report to three string resources (a heading, an explanation and a
 * next step) and turns them into text through uiString only when a property is read. Callers see
 * resolved strings and never the resource ids. Each entry's name also serves as its diagnostic
 * code, because SupportReport.diagnostic appends issue.name to the report.
 */
package de.ralnezo.flowhello

/**
 * Each entry must pass its ids in the order heading, explanation, next step. If two are swapped,
 * the text still compiles but appears under the wrong property.
 */
enum class SupportIssue(
    private val headingRes: Int,
    private val explanationRes: Int,
    private val nextStepRes: Int,
) {
    /**
     * Renaming any entry also changes the diagnostic code that is shown in copied reports, since
     * the code is the enum name.
     */
    LAN_UNAVAILABLE(R.string.lan_failure_title, R.string.lan_failure_detail, R.string.lan_failure_next),
    PROFILE_MISMATCH(
        R.string.ui_chat_profile_does_not_match,
        R.string.ui_the_selected_conversation_memory_is_assigned_to_another_chat_or_o,
        R.string.ui_choose_the_matching_profile_explicitly_remove_an_existing_match_i,
    ),
    REPLY_INTERRUPTED(
        R.string.ui_reply_interrupted,
        R.string.ui_the_previous_local_reply_computation_was_interrupted_when_the_pro,
        R.string.ui_the_dictation_service_is_ready_again_close_this_notice_and_tap_re,
    ),
    NO_INCOMING(
        R.string.ui_no_clear_incoming_message,
        R.string.ui_consierge_could_not_reliably_identify_an_incoming_text_message_as,
        R.string.ui_in_the_chat_app_choose_reply_on_the_desired_text_message_you_can,
    ),
    QUOTE_AMBIGUOUS(
        R.string.ui_quote_not_readable,
        R.string.ui_the_chat_app_reply_preview_did_not_contain_clearly_readable_messa,
        R.string.ui_choose_a_text_quote_or_share_the_selected_original_text_with_cons,
    ),
    QUOTE_SHORT(
        R.string.ui_quote_may_be_shortened,
        R.string.ui_consierge_cannot_determine_whether_the_entire_selected_text_is_vi,
        R.string.ui_select_the_required_original_text_and_choose_reply_with_consierge,
    ),
    MODEL_MISSING(
        R.string.ui_local_reply_model_missing,
        R.string.ui_consierge_cannot_find_the_local_qwen_model_file_on_this_device,
        R.string.ui_set_up_the_qwen_model_for_replies_on_this_device_and_try_again,
    ),
    MODEL_RUNTIME(
        R.string.ui_local_reply_computation_failed,
        R.string.ui_local_model_computation_did_not_finish_successfully_the_exact_tec,
        R.string.ui_try_again_if_the_error_repeats_you_can_copy_the_technical_details,
    ),
    DRAFT_REJECTED(
        R.string.ui_draft_discarded,
        R.string.ui_no_draft_passed_the_checks_for_the_selected_reply_goal,
        R.string.ui_try_another_reply_goal_or_share_the_text_of_the_desired_message,
    ),
    DRAFT_INCOMPLETE(
        R.string.ui_draft_incomplete,
        R.string.ui_the_local_model_stopped_without_a_confirmed_end_of_text,
        R.string.ui_choose_a_shorter_message_excerpt_and_try_again,
    ),
    INPUT_LONG(
        R.string.ui_message_too_long,
        R.string.ui_the_last_message_exceeds_the_available_space_for_a_reply_suggesti,
        R.string.ui_select_a_shorter_section_and_share_it_with_consierge,
    ),
    INPUT_EMPTY(
        R.string.ui_message_has_no_readable_text,
        R.string.ui_the_selected_excerpt_contains_no_readable_message_text_after_text,
        R.string.ui_select_and_share_a_text_message,
    ),
    REPLY_BUSY(
        R.string.ui_a_reply_is_already_being_created,
        R.string.ui_local_reply_computation_is_currently_busy,
        R.string.ui_wait_a_moment_then_tap_the_reply_arrow_again,
    );

    /**
     * These getters have no backing field, so uiString runs on every read and nothing is cached.
     * The text therefore follows whatever uiString returns at that moment.
     */
    val heading: String
        get() = uiString(headingRes)

    val explanation: String
        get() = uiString(explanationRes)

    val nextStep: String
        get() = uiString(nextStepRes)
}
