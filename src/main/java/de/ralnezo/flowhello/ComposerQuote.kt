package de.ralnezo.flowhello

import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Locale

/**
 * Reads a quote from the native reply preview above the composer of Signal, WhatsApp
 * or Telegram. It returns an empty selection when a preview may be present but cannot
 * be read safely, and null when no preview was found.
 */
object ComposerQuote {

    /** Details of the last WhatsApp reading, for diagnostics only. Includes no preview text. */
    var diagnostic: String = "none"
        private set

    // Returned when a preview may be present but is uncertain or unreadable;
    // null is returned only when no composer preview was found.
    private val blocked = ChatSelection(emptyList(), quoted = true)

    fun read(
        root: AccessibilityNodeInfo,
        editor: AccessibilityNodeInfo,
        pkg: String,
    ): ChatSelection? {
        val whatsApp = pkg == "com.whatsapp"
        val signal = pkg == "org.thoughtcrime.securesms"
        val editorBox = box(editor)
        val rootBox = box(root)
        val density = Resources.getSystem().displayMetrics.density
        val maxHeight = (150f * density).toInt()
        val band = Rect(
            rootBox.left, maxOf(editorBox.top - maxHeight, rootBox.top),
            rootBox.right, editorBox.top,
        )

        if (signal) {
            var node: AccessibilityNodeInfo? = editor.parent
            repeat(6) {
                val current = node ?: return null
                if (current.packageName?.toString() != pkg || current.windowId != editor.windowId) {
                    return blocked
                }
                val previews = current.findAccessibilityNodeInfosByViewId("$pkg:id/quote_view")
                    .filter { it.isVisibleToUser && band.contains(box(it)) }
                if (previews.isNotEmpty()) {
                    val preview = previews.singleOrNull() ?: return blocked
                    if (sensitive(preview)) return blocked
                    val close = preview.findAccessibilityNodeInfosByViewId(
                        "$pkg:id/quote_dismiss_stub"
                    ).singleOrNull() ?: return blocked
                    val label = preview.findAccessibilityNodeInfosByViewId(
                        "$pkg:id/quote_text",
                    ).singleOrNull() ?: return blocked
                    if (!close.isVisibleToUser || !close.isClickable ||
                        sensitive(close) || sensitive(label) || !label.isVisibleToUser ||
                        !box(preview).contains(box(close)) || !box(preview).contains(box(label))
                    ) return blocked
                    return selected(Part(label, "quote_text", box(label), emptyList()), false)
                }
                node = current.parent
            }
            return null
        }

        val parts = ArrayList<Part>()
        val budget = intArrayOf(400)
        visit(budget, pkg, editor, whatsApp, band, parts, root, emptyList())
        if (budget[0] < 0) return blocked
        if (whatsApp) {
            val closeCandidates = parts.filter { it.id == "quoted_preview_cancel" }
            val frameParts = parts.filter { it.id in waFrames }
            if (parts.none { it.id == "quoted_text" } && frameParts.isEmpty() && closeCandidates.isEmpty()) {
                return null
            }
            diagnostic = "wa parts=${parts.size} cancel=${closeCandidates.size} " +
                "frames=${frameParts.size} bodies=${parts.count { it.id == "quoted_text" }}"
            val close = closeCandidates.singleOrNull() ?: return blocked
            if (!close.node.isClickable || sensitive(close.node)) return blocked
            val body = parts.filter { it.id == "quoted_text" }.singleOrNull() ?: return blocked
            val frame = frameParts
                .filter { !sensitive(it.node) && band.contains(it.box) &&
                    it.box.contains(body.box) && it.box.contains(close.box) }
                .minByOrNull { it.box.height() }
            val mediaCompanion = frame != null && parts.any {
                it.id in setOf(
                    "quoted_sticker", "quoted_thumb", "quoted_payment_amount_container",
                ) && frame.box.contains(it.box)
            }
            diagnostic = "wa frames=${frameParts.map { "${it.id}:${it.box.toShortString()}" }} " +
                "band=${band.toShortString()} body=${body.box.toShortString()} " +
                "close=${close.box.toShortString()} frame=${frame != null} " +
                "contained=${band.contains(body.box)} sensitive=${sensitive(body.node)} " +
                "media=$mediaCompanion safe=${quoteBody(body.node.text, false) != null}"
            return if (frame != null && band.contains(body.box) &&
                !sensitive(body.node) && !mediaCompanion
            ) selected(body, false) else blocked
        }
        val images = parts.filter { it.image && !sensitive(it.node) }
        val cancels = images.filter { it.role in cancelReply }
        val reply = images.filter { it.role in replyIcon }
        if (images.any { it.role in otherActions }) return blocked
        if (cancels.isEmpty() && reply.isEmpty()) {
            // No cancel-reply icon means no preview, unless a clickable icon with a
            // group of at least two text rows beside it looks like an unlabelled one.
            val risky = images.any { right ->
                if (!right.node.isClickable) return@any false
                images.any { left ->
                    left !== right && left.box.right <= right.box.left &&
                        grouped(maxHeight, editorBox, left, right) &&
                        parts.count { candidate ->
                            candidate.textView && candidate.box.left >= left.box.right - 1 &&
                                candidate.box.right <= right.box.left + 1 &&
                                grouped(maxHeight, editorBox, candidate, left)
                        } >= 2
                }
            }
            return if (risky) blocked else null
        }
        val cancel = cancels.singleOrNull() ?: return blocked
        val replyIcon = reply.singleOrNull() ?: return blocked
        if (!cancel.node.isClickable || !grouped(maxHeight, editorBox, replyIcon, cancel) ||
            replyIcon.box.right > cancel.box.left
        ) return blocked
        val rows = parts.filter { part ->
            part.textView && part.box.left >= replyIcon.box.right - 1 &&
                part.box.right <= cancel.box.left + 1 &&
                part.box.centerY() in replyIcon.box.top..replyIcon.box.bottom &&
                grouped(maxHeight, editorBox, part, replyIcon)
        }.sortedBy { it.box.top }
        if (rows.size !in 2..3) return blocked
        if (rows.any { !band.contains(it.box) || sensitive(it.node) }) return blocked
        val heading = rows.first()
        if (!isReplyHeading(heading.node.text)) return blocked
        val stacked = rows.drop(1).filter { it.box.top >= heading.box.bottom - 1 }
        if (stacked.size != rows.size - 1) return blocked
        val body = stacked.filter { it.node.text?.toString() !in hints }.singleOrNull() ?: return blocked
        return selected(body, true)
    }

    private fun visit(
        budget: IntArray,
        pkg: String,
        editor: AccessibilityNodeInfo,
        whatsApp: Boolean,
        band: Rect,
        parts: MutableList<Part>,
        node: AccessibilityNodeInfo,
        path: List<AccessibilityNodeInfo>,
    ) {
        if (--budget[0] < 0 || path.size > 32) {
            budget[0] = -1
            return
        }
        if (!node.isVisibleToUser || node.isEditable) return
        if (node.packageName?.toString() != pkg || node.windowId != editor.windowId) return
        val id = node.viewIdResourceName?.substringAfter("$pkg:id/", "")
        val className = node.className?.toString().orEmpty()
        if (node.isScrollable || className.endsWith("RecyclerView") ||
            className.endsWith("ListView") || id == "main_layout" ||
            id == "bubble_quoted_message_frame"
        ) return
        if (!whatsApp) for (action in node.actionList) {
            if (action.id ushr 24 == 127 &&
                action.label?.toString() in setOf("Message options", "Nachrichtenoptionen")
            ) return
        }
        val itemBox = box(node)
        if (!Rect.intersects(itemBox, band)) return
        val itemPath = path + node
        if (
            (whatsApp && id in waParts) ||
            (!whatsApp && (className == "android.widget.TextView" ||
                className == "android.widget.ImageView" ||
                className == "android.widget.ImageButton"))
        ) {
            parts.add(Part(node, id, itemBox, itemPath))
        }
        if (sensitive(node)) {
            if (path.isEmpty()) budget[0] = -1
            return
        }
        for (i in 0 until node.childCount) {
            if (budget[0] < 0) break
            node.getChild(i)?.let { visit(budget, pkg, editor, whatsApp, band, parts, it, itemPath) }
        }
    }

    private data class Part(
        val node: AccessibilityNodeInfo,
        val id: String?,
        val box: Rect,
        val path: List<AccessibilityNodeInfo>,
    ) {
        val image get() = node.className == "android.widget.ImageView" ||
            node.className == "android.widget.ImageButton"
        val textView get() = node.className == "android.widget.TextView"
        val role get() = if (image) node.contentDescription?.toString() else null
    }

    private fun box(node: AccessibilityNodeInfo) = Rect().also(node::getBoundsInScreen)

    private fun sensitive(node: AccessibilityNodeInfo) = node.isPassword ||
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && node.isAccessibilityDataSensitive

    private fun grouped(maxHeight: Int, anchor: Rect, part: Part, other: Part): Boolean {
        val common = part.path.lastOrNull(other.path::contains) ?: return false
        val rowBox = box(common)
        return !rowBox.isEmpty && rowBox.height() <= maxHeight && rowBox.bottom <= anchor.top + 1
    }

    private val replyIcon = setOf("Replying to", "Antworten auf")
    private val cancelReply = setOf("Cancel reply", "Antwort abbrechen")
    private val otherActions = setOf(
        "Cancel editing", "Cancel forward", "Bearbeitung abbrechen", "Weiterleitung abbrechen",
        "Editing", "Forwarding from", "Bearbeitung", "Weitergeleitet von",
    )
    private val hints = setOf(
        "Tap here for reply options", "Hier tippen für Antwortoptionen",
    )
    private val nonText = setOf(
        "photo", "foto", "video", "sticker", "location", "standort", "contact", "kontakt",
        "voice message", "sprachnachricht", "audio", "gif", "quote outdated", "veraltetes zitat",
    )
    private val waFrames = setOf(
        "composer_quoted_message_frame", "quoted_message_frame",
        "quoted_message_preview_container", "quoted_message_preview_container_v2",
    )
    private val waParts = waFrames + setOf(
        "quoted_preview_cancel", "quoted_text", "quoted_sticker", "quoted_thumb",
        "quoted_payment_amount_container", "quoted_sub_text",
    )

    internal fun isReplyHeading(value: CharSequence?): Boolean = value != null && (
        value.startsWith("Reply to ") ||
            value.endsWith(" antworten") ||
            value.startsWith("Antwort auf Zitat von ")
        )

    internal fun quoteBody(value: CharSequence?, telegram: Boolean): String? {
        val body = ChatContext.safeBody(value) ?: return null
        if (incomplete(body, telegram) ||
            body.lowercase(Locale.ROOT) in nonText || body in hints
        ) return null
        return body
    }

    private fun selected(part: Part, telegram: Boolean): ChatSelection {
        val value = part.node.text ?: return blocked
        if (incomplete(value, telegram)) return blocked.copy(possiblyTruncated = true)
        val body = quoteBody(value, telegram) ?: return blocked
        return ChatSelection(
            listOf(body), quoted = true,
            quoteNode = part.node.hashCode(),
        )
    }

    private fun incomplete(value: CharSequence, telegram: Boolean) =
        telegram && value.length >= 150 || value.endsWith('…') || value.endsWith("...")
}
