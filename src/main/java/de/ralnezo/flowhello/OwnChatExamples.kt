package de.ralnezo.flowhello

import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo

/** The user's own messages visible in the open WhatsApp chat, as examples of their writing. */
internal object OwnChatExamples {
    private const val pkg = "com.whatsapp"

    /** Descriptions of WhatsApp's delivery ticks. A pending clock does not count as sent. */
    private val sent = setOf("Sent", "Delivered", "Read", "Gesendet", "Zugestellt", "Gelesen")

    /**
     * Only message texts whose own bubble carries a sent tick, in the field's window and
     * package, never editable or sensitive ones. At most the newest 12, cleaned by safeBody.
     */
    fun read(root: AccessibilityNodeInfo?, field: AccessibilityNodeInfo): List<String> {
        if (root == null || field.packageName?.toString() != pkg || root.windowId != field.windowId) return emptyList()
        return root.findAccessibilityNodeInfosByViewId("$pkg:id/message_text")
            .filter { safe(it, field) && marked(it, field) }
            .mapNotNull { ChatContext.safeBody(it.text) }
            .distinct().takeLast(12)
    }

    private fun safe(node: AccessibilityNodeInfo, field: AccessibilityNodeInfo) =
        node.isVisibleToUser && !node.isEditable && !node.isPassword &&
            node.windowId == field.windowId && node.packageName?.toString() == pkg &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || !node.isAccessibilityDataSensitive)

    /** The nearest message row (main_layout) above the text must hold a visible sent tick. */
    private fun marked(text: AccessibilityNodeInfo, field: AccessibilityNodeInfo): Boolean {
        var node = text.parent
        repeat(6) {
            val row = node ?: return false
            if (row.viewIdResourceName == "$pkg:id/main_layout") {
                return row.findAccessibilityNodeInfosByViewId("$pkg:id/status")
                    .any { safe(it, field) && it.contentDescription?.toString() in sent }
            }
            node = row.parent
        }
        return false
    }
}
