package de.ralnezo.flowhello

import android.view.accessibility.AccessibilityNodeInfo

/** Visible chat text: cleanup of message bodies and recognition of a chat's composer. */
internal object ChatContext {
    private val invisible = Regex("[\\p{Cc}\\p{Cf}]+")
    private val whitespace = Regex("\\s+")

    /** Composer ids per package: WhatsApp, Signal and the app's own demo chat. */
    private val composers = mapOf(
        "com.whatsapp" to "com.whatsapp:id/entry",
        "org.thoughtcrime.securesms" to SignalPrivacy.composerId,
        "de.ralnezo.flowhello" to "de.ralnezo.flowhello:id/consierge_demo_reply",
    )

    /**
     * Control and format characters become spaces and white space collapses, as in
     * ReplyPolicy.window. Blank text and text over 800 characters give null, never a cut.
     */
    fun safeBody(value: CharSequence?): String? =
        value?.let { whitespace.replace(invisible.replace(it, " "), " ").trim() }?.takeIf { it.length in 1..800 }

    /** True only for the message composer of a known chat, in the package it belongs to. */
    fun matchesComposer(field: AccessibilityNodeInfo, pkg: String): Boolean =
        field.packageName?.toString() == pkg && field.viewIdResourceName?.let { it == composers[pkg] } == true
}
