package de.ralnezo.flowhello

import android.graphics.Rect
import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo

/** Visible chat text: cleanup of message bodies, recognition of a chat's composer and the chat reader. */
internal object ChatContext {
    private val invisible = Regex("[\\p{Cc}\\p{Cf}]+")
    private val whitespace = Regex("\\s+")

    /** Composer ids per package: WhatsApp, Signal and the app's own demo chat. */
    private val composers = mapOf(
        "com.whatsapp" to "com.whatsapp:id/entry",
        "org.thoughtcrime.securesms" to SignalPrivacy.composerId,
        "de.ralnezo.flowhello" to "de.ralnezo.flowhello:id/consierge_demo_reply",
    )

    /** Ids of ReplyDemoActivity's chat: R.id.consierge_demo_messages, _incoming and _outgoing. */
    private const val demo = "de.ralnezo.flowhello:id/consierge_demo_"

    /**
     * Control and format characters become spaces and white space collapses, as in
     * ReplyPolicy.window. Blank text and text over 800 characters give null, never a cut.
     */
    fun safeBody(value: CharSequence?): String? =
        value?.let { whitespace.replace(invisible.replace(it, " "), " ").trim() }?.takeIf { it.length in 1..800 }

    /** True only for the message composer of a known chat, in the package it belongs to. */
    fun matchesComposer(field: AccessibilityNodeInfo, pkg: String): Boolean =
        field.packageName?.toString() == pkg && field.viewIdResourceName?.let { it == composers[pkg] } == true

    /**
     * The conversation a reply answers. A quote in the composer's reply preview wins (ComposerQuote,
     * whose empty selections mean unreadable). Otherwise the visible messages in screen order up to
     * the last incoming one, at most [count]. Null when no readable incoming message is visible.
     */
    fun read(root: AccessibilityNodeInfo, field: AccessibilityNodeInfo, pkg: String, count: Int): ChatSelection? {
        val app = TargetApp.forPackage(pkg) ?: return null
        if (field.packageName?.toString() != pkg || app == TargetApp.DEMO && !matchesComposer(field, pkg)) return null
        if (app != TargetApp.DEMO) ComposerQuote.read(root, field, pkg)?.let { return it }
        val found = ArrayList<ContextMessage>()
        collect(root, field, pkg, app, Rect().also(root::getBoundsInScreen).centerX(), found, intArrayOf(600), 0)
        // Stable sort: nodes at the same height keep their tree order.
        val messages = found.sortedBy { it.top }
        val last = messages.indexOfLast { it.side == ContextSide.INCOMING }
        if (last < 0 || messages[last].text == null) return null
        return ChatSelection(messages.take(last + 1).mapNotNull { it.text }.takeLast(count))
    }

    /** Visible, non-editable, non-sensitive nodes of the field's window and package; at most 600. */
    private fun collect(
        node: AccessibilityNodeInfo, field: AccessibilityNodeInfo, pkg: String, app: TargetApp, middle: Int,
        out: MutableList<ContextMessage>, budget: IntArray, depth: Int,
    ) {
        if (--budget[0] < 0 || depth > 40 || !node.isVisibleToUser || node.isEditable || sensitive(node) ||
            node.packageName?.toString() != pkg || node.windowId != field.windowId
        ) return
        message(node, app, middle)?.let { out += it; return }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, field, pkg, app, middle, out, budget, depth + 1) }
    }

    private fun message(node: AccessibilityNodeInfo, app: TargetApp, middle: Int): ContextMessage? {
        val box = Rect().also(node::getBoundsInScreen)
        val id = node.viewIdResourceName
        val side = when (app) {
            TargetApp.WHATSAPP -> if (id == "com.whatsapp:id/message_text") whatsAppSide(node) else null
            // Signal uses the same body id on both sides; incoming bubbles sit left of the window's middle.
            TargetApp.SIGNAL -> if (id != "org.thoughtcrime.securesms:id/conversation_item_body") null
                else if (box.centerX() < middle) ContextSide.INCOMING else ContextSide.OUTGOING
            // Telegram cells carry no ids; their text names the side. Cells without virtual children are plain text.
            TargetApp.TELEGRAM -> return TelegramCellText.parse(node.text ?: node.contentDescription, box.top, node.childCount == 0)
            TargetApp.DEMO -> if (node.parent?.viewIdResourceName != "${demo}messages") null else when (id) {
                "${demo}incoming" -> ContextSide.INCOMING
                "${demo}outgoing" -> ContextSide.OUTGOING
                else -> null
            }
            else -> null
        } ?: return null
        return ContextMessage(box.top, safeBody(node.text), side)
    }

    /** A WhatsApp message row (main_layout) with a delivery status is the user's own. */
    private fun whatsAppSide(text: AccessibilityNodeInfo): ContextSide {
        var node = text.parent
        repeat(6) {
            val row = node ?: return ContextSide.UNKNOWN
            if (row.viewIdResourceName == "com.whatsapp:id/main_layout")
                return if (contains(row, "com.whatsapp:id/status", 0)) ContextSide.OUTGOING else ContextSide.INCOMING
            node = row.parent
        }
        return ContextSide.UNKNOWN
    }

    private fun contains(node: AccessibilityNodeInfo, id: String, depth: Int): Boolean =
        node.viewIdResourceName == id || depth < 8 &&
            (0 until node.childCount).any { i -> node.getChild(i)?.let { contains(it, id, depth + 1) } == true }

    private fun sensitive(node: AccessibilityNodeInfo) =
        node.isPassword || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && node.isAccessibilityDataSensitive
}
