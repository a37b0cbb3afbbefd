package de.ralnezo.flowhello

import android.accessibilityservice.InputMethod
import android.view.inputmethod.EditorInfo

class HelloServiceInputMethod(private val service: HelloService) : InputMethod(service) {
    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        // Capture the field now, synchronously.
        // New session token: async work from an earlier field must not touch this one.
        // Receipt, review and lease belong to the field being left.
        service.editorSession++
        service.undoReceipt = null
        service.reviewTarget = null
        service.conversationLease = null
        service.edits.closeCard()
        service.clearReply()
        service.discard("startInput")
        // -1 means no composition until onUpdateSelection reports one.
        service.compositionStart = -1
        service.compositionEnd = -1
        service.selectionEditor = attribute
        // The initial selection from EditorInfo holds until the first onUpdateSelection.
        service.editorSelectionStart = attribute.initialSelStart
        service.editorSelectionEnd = attribute.initialSelEnd
        // Posted to main, not run inline, so the update sees all the state set above.
        service.main.post { service.updateBubble() }
    }

    override fun onFinishInput() {
        service.editorSession++
        service.undoReceipt = null
        service.reviewTarget = null
        service.conversationLease = null
        service.edits.closeCard()
        service.clearReply()
        service.discard("finishInput")
        // A null editor with -1 positions means no field is focused.
        service.selectionEditor = null
        service.editorSelectionStart = -1
        service.editorSelectionEnd = -1
        service.compositionStart = -1
        service.compositionEnd = -1
        // Hidden through a main post, like the posted update in onStartInput.
        service.main.post { service.hideBubble() }
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int,
    ) {
        service.editorSelectionStart = newSelStart
        service.editorSelectionEnd = newSelEnd
        // -1 means no composition; any value of 0 or more ends the reply and the target below, as
        // does a range selection.
        service.compositionStart = candidatesStart
        service.compositionEnd = candidatesEnd
        // The reply belongs to the point where it was asked. Any selection movement
        // or composition away from that point ends it.
        service.reply?.target?.let { anchor ->
            if (newSelStart != anchor.cursor || newSelEnd != anchor.cursor
                || candidatesStart >= 0 || candidatesEnd >= 0
            ) service.clearReply()
        }
        // Moving away from a captured dictation target discards it.
        service.target?.let { anchor ->
            if (newSelStart != anchor.cursor || newSelEnd != anchor.cursor
                || candidatesStart >= 0 || candidatesEnd >= 0
            ) service.discard("selection")
        }
    }

}
