package de.ralnezo.flowhello

import android.text.InputType
import android.view.inputmethod.EditorInfo

/** Signal is only eligible when explicitly enabled and the editor requests
 *  no personalized learning (incognito keyboard). Editor and window bindings
 *  are necessary extra proofs, not substitutes for that signal or each other. */
object SignalPrivacy {
    const val preference = "privateSignalDictation"

    /** Resource id of Signal's message composer. */
    const val composerId =
        "org.thoughtcrime.securesms:id/embedded_text_editor"

    /**
     * Single bit tested against imeOptions; every other IME option bit is ignored.
     */
    private const val noPersonalizedLearning = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING

    /**
     * Kotlin's infix `and` binds tighter than `!=`, so the mask is applied before the comparison.
     */
    fun incognito(imeOptions: Int) =
        imeOptions and noPersonalizedLearning != 0

    /**
     * All three conditions must hold; an enabled preference alone never permits inspection.
     */
    fun mayInspect(
        packageName: String?,
        imeOptions: Int,
        enabled: Boolean,
    ) = enabled &&
        incognito(imeOptions) &&
        TargetApp.forPackage(packageName) == TargetApp.SIGNAL

    /**
     * Only the class and variation bits are compared, so flag bits such as multi-line do not
     * change the result. Password, email, URI and other variations are rejected.
     */
    private fun prose(inputType: Int) =
        inputType and InputType.TYPE_MASK_CLASS ==
            InputType.TYPE_CLASS_TEXT &&
            (inputType and InputType.TYPE_MASK_VARIATION) in
                setOf(
                    InputType.TYPE_TEXT_VARIATION_NORMAL,
                    InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
                    InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE,
                )

    /** Allows only Signal's focused, editable, non-sensitive composer in the
     *  same window, with plain prose input types on both the editor and the
     *  accessibility node. */
    fun allowsComposer(
        packageName: String?,
        imeOptions: Int,
        enabled: Boolean,
        inputType: Int,
        nodeInputType: Int,
        nodePackage: String?,
        nodeViewId: String?,
        nodeFocused: Boolean,
        nodeSensitive: Boolean,
        nodeEditable: Boolean,
        windowMatches: Boolean,
    ): Boolean = mayInspect(packageName, imeOptions, enabled) &&
        windowMatches &&
        nodeFocused &&
        nodeEditable &&
        !nodeSensitive &&
        packageName == nodePackage &&
        nodeViewId == composerId &&
        prose(inputType) &&
        prose(nodeInputType)
}
