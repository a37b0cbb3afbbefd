/*
 * Decides whether an input field may receive a dictation and whether the cursor state permits an
 * insertion. allows checks package, text class, variation and incognito. allowsNode repeats those
 * checks for the accessibility node and adds stricter rules, via isSearch, for fields outside the
 * known apps.
 */
package de.ralnezo.flowhello

import android.text.InputType
import android.view.inputmethod.EditorInfo

/** Field classes for which a dictation may ever be accepted. */
object EditorPolicy {
    /**
     * Any other variation, such as password or URI, fails allows even in a text-class field.
     */
    private val allowedVariations = setOf(
        InputType.TYPE_TEXT_VARIATION_NORMAL,
        InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT,
        InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
        InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE,
        InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
    )

    /**
     * extra widens only the package test; the class, variation and incognito tests still apply.
     */
    fun allows(packageName: String?, inputType: Int, imeOptions: Int, extra: Boolean = false): Boolean =
        packageName != null && (TargetApp.forPackage(packageName) != null || extra) &&
            inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
            (inputType and InputType.TYPE_MASK_VARIATION) in allowedVariations &&
            !SignalPrivacy.incognito(imeOptions)

    /**
     * Compared with the part of a resource id after ":id/", so "pkg:id/search_query" counts.
     */
    private val searchIds = setOf(
        "search_src_text", "search_query", "search_input",
        "search_field", "search_edit_text"
    )

    fun allowsNode(
        editorPackage: String?,
        editorType: Int,
        imeOptions: Int,
        nodePackage: String?,
        nodeType: Int,
        editable: Boolean,
        password: Boolean,
        extra: Boolean = false,
        viewId: String? = null
    ): Boolean {
        // The editor and node packages must match, and the node must be editable and not a
        // password field.
        if (!editable || password || editorPackage != nodePackage ||
            !allows(editorPackage, editorType, imeOptions, extra)
        ) return false
        // Fields outside the known target apps must be multi-line, a message/subject field, or a search field.
        if (extra &&
            editorType and InputType.TYPE_TEXT_FLAG_MULTI_LINE == 0 &&
            editorType and InputType.TYPE_MASK_VARIATION !in setOf(
                InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT,
                InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
                InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
            ) &&
            !isSearch(imeOptions, viewId)
        ) return false
        // A non-zero node type must pass allows itself, so an allowed editor type cannot vouch for
        // a disallowed node type.
        if (nodeType != 0) return allows(nodePackage, nodeType, imeOptions, extra)
        // Outlook may report a node type of TYPE_NULL; accept that only for these editor variations.
        return editorPackage == "com.microsoft.office.outlook" &&
            editorType and InputType.TYPE_MASK_VARIATION in setOf(
                InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT,
                InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
            )
    }

    /**
     * When viewId is null, the membership test is false and only the search action counts.
     */
    fun isSearch(imeOptions: Int, viewId: String? = null): Boolean =
        imeOptions and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_SEARCH ||
            viewId?.substringAfter(":id/", "") in searchIds

    /**
     * Treats an Outlook email-subject editor as the same node when the node type
     * switches between TYPE_NULL and text/email-subject (49).
     */
    fun sameNodeOrSubjectProxy(
        sameNode: Boolean,
        pkg: String?,
        editorType: Int,
        firstType: Int,
        currentType: Int
    ): Boolean =
        sameNode ||
            pkg == "com.microsoft.office.outlook" &&
            editorType and 0xfff == 49 &&
            (firstType == 0 && currentType and 0xfff == 49 ||
                currentType == 0 && firstType and 0xfff == 49)

    /**
     * Example: node 5..5 with editor -1..-1 passes, while node 5..5 with editor 7..7 fails when
     * nodeCursorReliable is true. A half-known node range such as 5..-1 always fails. Node -1..-1
     * passes only when the editor selection is known and collapsed.
     */
    fun canInsert(
        start: Int,
        end: Int,
        composingStart: Int,
        composingEnd: Int,
        editorStart: Int = -1,
        editorEnd: Int = -1,
        nodeCursorReliable: Boolean = true
    ): Boolean =
        // No insertion while text is being composed; the cursor must be a single known position.
        composingStart < 0 && composingEnd < 0 &&
            (start >= 0 && end >= 0 || editorStart >= 0 && editorEnd >= 0) &&
            (nodeCursorReliable || editorStart >= 0 && editorEnd >= 0) &&
            (start >= 0 && end >= 0 || start == -1 && end == -1) &&
            (start < 0 || end < 0 || start == end) &&
            (editorStart < 0 || editorEnd < 0 || editorStart == editorEnd) &&
            (!nodeCursorReliable || start < 0 || end < 0 || editorStart < 0 || editorEnd < 0 || start == editorStart)
}
