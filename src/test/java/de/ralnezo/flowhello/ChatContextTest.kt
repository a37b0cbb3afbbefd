package de.ralnezo.flowhello

import android.graphics.Rect
import android.text.InputType
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A visible node of [pkg]'s screen: resource [id], [text], screen [box] and [children]. */
internal fun chat(pkg: String, id: String? = null, text: String? = null, box: Rect = Rect(0, 0, 1080, 2200),
                  children: List<AccessibilityNodeInfo> = emptyList()): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
    packageName = pkg; viewIdResourceName = id?.let { "$pkg:id/$it" }; this.text = text; isVisibleToUser = true
    setBoundsInScreen(box); children.forEach { shadowOf(this).addChild(it) }
}

/** [pkg]'s focused, empty message field at the bottom of the screen. */
internal fun composer(pkg: String, id: String?) = chat(pkg, id, box = Rect(0, 2000, 1080, 2150)).apply {
    className = "android.widget.EditText"; isEditable = true; isFocused = true; isEnabled = true
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; setTextSelection(0, 0)
}

/** ChatContext.read: the visible chat a reply answers, on trees shaped like each app's. */
@RunWith(RobolectricTestRunner::class)
class ChatContextTest {
    private val wa = "com.whatsapp"

    /** A WhatsApp message row; the user's own rows carry a delivery status. */
    private fun row(text: String, top: Int, own: Boolean, body: AccessibilityNodeInfo.() -> Unit = {}) =
        chat(wa, "main_layout", box = Rect(0, top, 1080, top + 150), children = listOfNotNull(
        chat(wa, "message_text", text, Rect(if (own) 400 else 40, top + 10, if (own) 1040 else 700, top + 120)).apply(body),
        if (own) chat(wa, "status", box = Rect(1000, top + 120, 1040, top + 140)) else null,
    ))

    @Test
    fun whatsAppInScreenOrderUpToTheLastIncoming() {
        val field = composer(wa, "entry")
        // Tree order is not screen order; the user's last reply after the last incoming message is left out.
        val root = chat(wa, children = listOf(row("Bis gleich", 900, own = true), row("Kommst du mit?", 600, own = false),
            row("Hallo Anna", 100, own = false), row("Hi!", 300, own = true), field))
        assertEquals(ChatSelection(listOf("Hallo Anna", "Hi!", "Kommst du mit?")), ChatContext.read(root, field, wa, 3))
        assertEquals(listOf("Kommst du mit?"), ChatContext.read(root, field, wa, 1)!!.messages)
        // A quote in the composer's reply preview wins over the visible messages.
        val preview = chat(wa, "composer_quoted_message_frame", box = Rect(0, 1880, 1080, 1990), children = listOf(
            chat(wa, "quoted_text", "Hi!", Rect(20, 1890, 900, 1980)),
            chat(wa, "quoted_preview_cancel", box = Rect(950, 1890, 1050, 1940)).apply { isClickable = true },
        ))
        val quoted = ChatContext.read(chat(wa, children = listOf(row("Kommst du mit?", 600, own = false), preview, field)), field, wa, 3)!!
        assertEquals(listOf("Hi!") to true, quoted.messages to quoted.quoted)
    }

    @Test
    fun signalSidesByPosition() {
        val sg = "org.thoughtcrime.securesms"
        fun body(text: String, top: Int, incoming: Boolean) =
            chat(sg, "conversation_item_body", text, if (incoming) Rect(40, top, 700, top + 100) else Rect(380, top, 1040, top + 100))
        val field = composer(sg, "embedded_text_editor")
        val root = sealed(chat(sg, children = listOf(body("Treffen wir uns?", 100, true), body("Gern", 300, false),
            body("Um acht?", 500, true), body("Ok", 700, false), field)))
        assertEquals(listOf("Treffen wir uns?", "Gern", "Um acht?"), ChatContext.read(root, field, sg, 5)!!.messages)
    }

    @Test
    fun telegramCellsNameTheirSide() {
        val tg = "org.telegram.messenger"
        fun cell(text: String, top: Int) = chat(tg, text = text, box = Rect(0, top, 1080, top + 150))
        val field = composer(tg, null)
        val root = chat(tg, children = listOf(cell("Anna", 0), cell("Hallo\nReceived at 10:15", 100),
            cell("Hi\nGesendet um 10:16, Gesehen", 300), cell("Kommst du\nheute?\nEmpfangen um 10:20\nHat 2 Antworten", 500),
            cell("Ja\nSent at 10:21, Not seen", 700), field))
        assertEquals(listOf("Hallo", "Hi", "Kommst du heute?"), ChatContext.read(root, field, tg, 5)!!.messages)
    }

    @Test
    fun onlyVisibleReadableIncomingMessagesAnswer() {
        val field = composer(wa, "entry")
        fun read(vararg rows: AccessibilityNodeInfo) = ChatContext.read(chat(wa, children = rows.toList() + field), field, wa, 5)
        // Hidden, password and other apps' rows are not read.
        val hidden = row("Geheim", 200, own = false) { isVisibleToUser = false }
        val password = row("1234", 300, own = false) { isPassword = true }
        val foreign = chat("com.other", "message_text", "Fremd", Rect(40, 400, 700, 500))
        assertEquals(listOf("Hallo"), read(row("Hallo", 100, own = false), hidden, password, foreign)!!.messages)
        // Nothing to answer: only own messages, or the last incoming one is too long to read whole.
        assertNull(read(row("Hallo", 100, own = true)))
        assertNull(read(row("Kurz", 100, own = false), row("x".repeat(801), 300, own = false)))
        // The demo chat's ids count only in the demo's own reply field.
        val demo = "de.ralnezo.flowhello"
        val demoField = composer(demo, "consierge_demo_reply")
        val messages = chat(demo, "consierge_demo_messages", children = listOf(chat(demo, "consierge_demo_incoming", "Passt Freitag?", Rect(40, 100, 700, 200))))
        assertEquals(listOf("Passt Freitag?"), ChatContext.read(chat(demo, children = listOf(messages, demoField)), demoField, demo, 3)!!.messages)
        val other = composer(demo, "note")
        assertNull(ChatContext.read(chat(demo, children = listOf(messages, other)), other, demo, 3))
    }

    /** Nodes from the system are sealed; Signal's quote lookup queries by id, which needs that. */
    private fun sealed(node: AccessibilityNodeInfo): AccessibilityNodeInfo = node.also {
        for (i in 0 until it.childCount) sealed(it.getChild(i))
        AccessibilityNodeInfo::class.java.getMethod("setSealed", Boolean::class.javaPrimitiveType).invoke(it, true)
    }
}
