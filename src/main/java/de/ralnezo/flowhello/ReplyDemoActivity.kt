/*
 * Builds a practice screen in code with ConsiergeScreen: a heading, a card holding three fixed
 * invented chat messages, and a card with a reply field where the user can type or dictate.
 * Nothing in the activity reads the field or sends anything; it only lays out views.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** In-app practice surface with an example chat and a reply field. */
class ReplyDemoActivity : Activity() {

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val screen = ConsiergeScreen(this)
        screen.brand()
        screen.illustratedHeading(
            screen.body,
            R.drawable.opt_casual,
            uiString(R.string.ui_try_replies),
            uiString(R.string.ui_this_example_chat_uses_invented_messages_tap_the_reply_field_then)
        )

        val messages = screen.card().apply {
            id = R.id.consierge_demo_messages
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        // Messages alternate incoming, outgoing, incoming, so the sample ends on an open question
        // that awaits a reply.
        message(messages, screen, "Ich würde gern den Termin für die Übergabe abstimmen.", true)
        message(messages, screen, "Gern. Welchen Tag meinst du?", false)
        message(messages, screen, "Würde dir Donnerstag oder Freitag besser passen?", true)

        val response = screen.card()
        val responseLabel = screen.heading(response, uiString(R.string.ui_your_draft), 18)
        val field = EditText(this).apply {
            id = R.id.consierge_demo_reply
            hint = uiString(R.string.ui_insert_a_reply_or_dictate)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
            // Save and autofill are switched off, so a draft is not restored after the activity is
            // recreated and is not offered to autofill services.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            screen.interactive(this, ConsiergeScreen.Control.FIELD)
        }
        // Set after the field has its id, so screen readers announce the heading as the field's
        // label.
        responseLabel.labelFor = field.id
        response.addView(field)
        screen.text(response, uiString(R.string.ui_nothing_is_sent_here), 14)
    }

    /**
     * Adds one chat bubble to parent: incoming messages use the paper colour and align to the
     * start, outgoing ones use light and align to the end, both with 12 dp corners.
     */
    private fun message(parent: LinearLayout, screen: ConsiergeScreen, text: String, incoming: Boolean) {
        parent.addView(
            TextView(this).apply {
                id = if (incoming) R.id.consierge_demo_incoming else R.id.consierge_demo_outgoing
                this.text = text
                textSize = 16f
                setTextColor(screen.ink)
                background = screen.shape(if (incoming) screen.paper else screen.light, radius = 12)
                setPadding(screen.dp(10), screen.dp(7), screen.dp(10), screen.dp(7))
            },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = if (incoming) Gravity.START else Gravity.END
                topMargin = screen.dp(4)
                bottomMargin = screen.dp(3)
            }
        )
    }
}
