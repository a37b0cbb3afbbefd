/*
 * Opens the test area from home and checks its demo chat messages, the shown reply field with its
 * hint, and the draft label.
 */
package de.ralnezo.flowhello

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The demo chat of the test area. */
@RunWith(RobolectricTestRunner::class)
class DemoTest {
    @Test
    fun demoChatShowsItsMessagesAndTheReplyField() {
        val screen = Screens.fromHome(uiString(R.string.ui_test_area))
        val texts = Screens.texts(screen)
        val chat = listOf(
            "Ich würde gern den Termin für die Übergabe abstimmen.",
            "Gern. Welchen Tag meinst du?",
            "Würde dir Donnerstag oder Freitag besser passen?",
        )
        // Filtering keeps the screen's order, so this also checks that the three messages appear
        // in this sequence, whatever other texts surround them.
        assertEquals(chat, texts.filter { it in chat })
        val reply = screen.findViewById<EditText>(R.id.consierge_demo_reply)
        assertTrue(reply.isShown)
        assertEquals(uiString(R.string.ui_insert_a_reply_or_dictate), reply.hint.toString())
        assertTrue(uiString(R.string.ui_your_draft) in texts)
    }
}
