/*
 * Robolectric tests for the vocabulary import screen, which is opened from the dictionary or
 * snippet list through "Import list" and started for a result. Text reaches its single field
 * either by typing or through the document picker, which `choose` answers with registered bytes. A
 * preview must be shown before Apply. Apply ends the screen with RESULT_OK, and the test hands
 * that result back to the list screen. Each test checks what `Personalization` holds in the shared
 * prefs afterwards, and refused input must leave those lists as they were.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Intent
import android.net.Uri
import de.ralnezo.flowhello.SettingsUi.fields
import de.ralnezo.flowhello.SettingsUi.root
import de.ralnezo.flowhello.SettingsUi.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VocabularyImportTest {
    /**
     * A getter rather than a stored value, so every read goes to `SettingsUi.prefs` as it is at
     * that moment.
     */
    private val prefs get() = SettingsUi.prefs

    @Test
    fun csvFileImportsIntoTheDictionary() {
        // Seeding "Müller" makes the file's "müller,Müller" line the one duplicate expected in the
        // preview below.
        Personalization.save(prefs, "words", listOf(WordRule("Müller", "Müller")))
        val dictionary = Screens.fromHome(uiString(R.string.ui_dictionary))
        val (import, request) = openImport(dictionary)
        // The file starts with a byte-order mark and uses CRLF endings. The quoted "Quenza, AG"
        // keeps its comma, and with no second column its target becomes the shortcut itself.
        choose(import, "\uFEFFCarvento,Karvento\r\n\"Quenza, AG\"\r\nmüller,Müller\r\n")
        assertTrue(uiString(R.string.ui_preview_additions_size_new_preview_duplicates_duplicates_preview, 2, 1, 0) in Screens.texts(import))
        tap(import, uiString(R.string.ui_apply))

        val done = shadowOf(import)
        assertEquals(Activity.RESULT_OK, done.resultCode)
        // The result is handed to the list screen by the test, and the row checked below shows
        // that the list redraws from it. Stored entries come first, followed by the new ones in
        // file order.
        shadowOf(dictionary).receiveResult(request.intent, done.resultCode, done.resultIntent)
        assertEquals(
            listOf(WordRule("Müller", "Müller"), WordRule("Carvento", "Karvento"), WordRule("Quenza, AG", "Quenza, AG")),
            Personalization.read(prefs, "words"),
        )
        assertTrue("Carvento  →  Karvento" in Screens.texts(dictionary))
    }

    @Test
    fun jsonFileWithABadEntryIsRefusedUntilMended() {
        val snippets = Screens.fromHome(uiString(R.string.ui_text_snippets))
        val (import, _) = openImport(snippets)
        // The second object lacks "text", so the error names entry 2, counting from one.
        choose(import, """[{"name": "mein Gruß", "text": "Viele Grüße\nAnna"}, {"name": "Adresse"}]""")
        val field = fields(root(import)).single()
        assertEquals(uiString(R.string.ui_entry) + 2 + uiString(R.string.ui_requires_the_text_fields_name_and_text), field.error)
        // Nothing is saved while the field shows an error.
        assertEquals(emptyList<WordRule>(), Personalization.read(prefs, "snippets"))

        field.setText("""[{"name": "mein Gruß", "text": "Viele Grüße\nAnna"}, {"name": "Adresse", "text": "Hauptstraße 1"}]""")
        // After the text is mended, Show preview is tapped again before Apply.
        tap(import, uiString(R.string.ui_show_preview))
        tap(import, uiString(R.string.ui_apply))
        assertEquals(
            listOf(WordRule("mein Gruß", "Viele Grüße\nAnna"), WordRule("Adresse", "Hauptstraße 1")),
            Personalization.read(prefs, "snippets"),
        )
    }

    @Test
    fun listErrorsNameTheEntryOrLine() {
        val (import, _) = openImport(Screens.fromHome(uiString(R.string.ui_text_snippets)))
        fun preview(text: String): CharSequence? {
            val field = fields(root(import)).single()
            // Clearing the error first keeps a message from the previous input from passing the
            // next assertion.
            field.error = null
            field.setText(text)
            tap(import, uiString(R.string.ui_show_preview))
            return field.error
        }
        assertEquals(uiString(R.string.ui_line_1_s_has_the_wrong_number_of_columns, 4), preview("a,\"eins\nzwei\"\r\n\r\nb"))
        // An unclosed quote is reported on the line where it opened.
        assertEquals(uiString(R.string.ui_missing_closing_quotation_mark_starting_on_line_1_s, 2), preview("a,b\nc,\"offen\nweiter"))
        assertEquals(uiString(R.string.ui_unexpected_character_after_a_quotation_mark_on_line_1_s, 1), preview("a,\"b\"c"))
        assertEquals(uiString(R.string.ui_invalid_quotation_mark_on_line_1_s, 1), preview("a,b\"c"))
        // Spaces, a byte-order mark and blank lines alone count as an empty list.
        assertEquals(uiString(R.string.ui_the_list_is_empty), preview(" \uFEFF\n\n"))
        assertEquals(uiString(R.string.ui_entry) + 2 + uiString(R.string.ui_needs_a_single_line_shortcut_of_1_to_100_characters), preview("a,b\n ,c"))
        assertEquals(uiString(R.string.ui_the_json_list_is_incomplete_or_invalid), preview("""[{"name": "a", "text": "b"}"""))
        assertEquals(uiString(R.string.ui_entry) + 1 + uiString(R.string.ui_requires_the_text_fields_name_and_text), preview("[\"a\"]"))

        val (words, _) = openImport(Screens.fromHome(uiString(R.string.ui_dictionary)))
        val field = fields(root(words)).single()
        // A target spanning two lines is refused for words, although a snippet text may hold a
        // newline.
        field.setText("Carvento,\"Kar\nvento\"")
        tap(words, uiString(R.string.ui_show_preview))
        assertEquals(uiString(R.string.ui_entry) + 1 + uiString(R.string.ui_needs_valid_target_text_with_at_most_1_s_characters, 100), field.error)
        // Neither list was touched by any refused input.
        assertEquals(emptyList<WordRule>(), Personalization.read(prefs, "snippets") + Personalization.read(prefs, "words"))
    }

    @Test
    fun unreadableFilesAreRefused() {
        val (import, _) = openImport(Screens.fromHome(uiString(R.string.ui_dictionary)))
        // One byte over the 256 KiB limit.
        choose(import, ByteArray(256 * 1024 + 1) { 'a'.code.toByte() })
        assertEquals(uiString(R.string.ui_the_file_is_larger_than_256_kib), fields(root(import)).single().error)
        // 0xC3 opens a two-byte UTF-8 sequence, and 'x' is not a continuation byte, so the bytes
        // cannot be decoded.
        choose(import, byteArrayOf('M'.code.toByte(), 0xC3.toByte(), 'x'.code.toByte()))
        assertEquals(uiString(R.string.ui_the_file_must_be_readable_utf_8_text), fields(root(import)).single().error)
        assertEquals(emptyList<WordRule>(), Personalization.read(prefs, "words"))
    }

    @Test
    fun previewSkipsConflictsAndKeepsTheCap() {
        Personalization.save(prefs, "words", listOf(WordRule("Carvento", "Karvento")))
        Personalization.save(prefs, "snippets", listOf(WordRule("gruß", "Viele Grüße")))
        val (import, _) = openImport(Screens.fromHome(uiString(R.string.ui_dictionary)))
        val field = fields(root(import)).single()
        // "carvento" clashes with the stored "Carvento", which has another target, and "Gruß"
        // clashes with the stored snippet "gruß", while "GRUSS" is kept. The third preview number
        // matches the three skipped shortcuts listed.
        field.setText("carvento,Carvento\nGRUSS,Gruß\nGruß,Gruss\nQuenza\nquenza,Kwenza\nAlba\nalba,Alba")
        tap(import, uiString(R.string.ui_show_preview))
        val texts = Screens.texts(import)
        assertTrue(uiString(R.string.ui_preview_additions_size_new_preview_duplicates_duplicates_preview, 2, 1, 3) in texts)
        assertTrue(uiString(R.string.ui_skipped_shortcuts) + "carvento, Gruß, Quenza" in texts)
        tap(import, uiString(R.string.ui_apply))
        assertEquals(
            listOf(WordRule("Carvento", "Karvento"), WordRule("GRUSS", "Gruß"), WordRule("Alba", "Alba")),
            Personalization.read(prefs, "words"),
        )

        // 249 stored words plus the two new ones would make 251, over the cap of 250.
        Personalization.save(prefs, "words", List(249) { WordRule("wort $it", "Wort $it") })
        val (full, _) = openImport(Screens.fromHome(uiString(R.string.ui_dictionary)))
        val list = fields(root(full)).single()
        list.setText("neu eins\nneu zwei")
        tap(full, uiString(R.string.ui_show_preview))
        assertEquals(uiString(R.string.ui_this_list_would_exceed_250_entries), list.error)
    }

    @Test
    fun previewIsCheckedAgainBeforeItIsApplied() {
        // Built directly with the "words" kind, with no list screen waiting for its result.
        val controller = Robolectric.buildActivity(
            VocabularyImportActivity::class.java,
            Intent(Screens.app, VocabularyImportActivity::class.java).putExtra("kind", "words"),
        ).setup()
        fields(root(controller.get())).single().setText("Carvento,Karvento")
        tap(controller.get(), uiString(R.string.ui_show_preview))
        // A rotation keeps the preview; back returns to the list as typed.
        val import = controller.recreate().get()
        assertTrue(uiString(R.string.ui_import_preview) in Screens.texts(import))
        import.onBackPressed()
        assertEquals("Carvento,Karvento", fields(root(import)).single().text.toString())
        tap(import, uiString(R.string.ui_show_preview))

        // Meanwhile the same word was saved with another spelling.
        Personalization.save(prefs, "words", listOf(WordRule("carvento", "Carvento")))
        tap(import, uiString(R.string.ui_apply))
        assertEquals(uiString(R.string.ui_the_list_has_changed_please_check_the_preview_again), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(WordRule("carvento", "Carvento")), Personalization.read(prefs, "words"))
        assertTrue(fields(root(import)).single().isShown)
    }

    /** Taps "Import list" on a word or snippet screen and starts the import screen it asked for. */
    private fun openImport(list: Activity): Pair<VocabularyImportActivity, ShadowActivity.IntentForResult> {
        tap(list, uiString(R.string.ui_import_list))
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(VocabularyImport.REQUEST, request.requestCode)
        // The request is returned so that a test can pass the import's result back to the list
        // screen.
        return Robolectric.buildActivity(VocabularyImportActivity::class.java, request.intent).setup().get() to request
    }

    /** Taps "Open file" and answers the document picker with a file holding [content]; waits for its preview or error. */
    private fun choose(import: VocabularyImportActivity, content: String) = choose(import, content.toByteArray())

    /**
     * Each content gets its own URI through its hash, and its bytes are registered for the
     * resolver to read.
     */
    private fun choose(import: VocabularyImportActivity, content: ByteArray) {
        tap(import, uiString(R.string.ui_open_file))
        val picker = shadowOf(import).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val uri = Uri.parse("content://com.example.files/document/${content.contentHashCode()}")
        shadowOf(import.contentResolver).registerInputStream(uri, content.inputStream())
        // The field is taken before the result is delivered, so the disabled check below sees the
        // same view.
        val field = fields(root(import)).single()
        shadowOf(import).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The file is read in the background; the field waits for it.
        assertFalse(field.isEnabled)
        // Idles for up to 10 s until the background read re-enables the field.
        Screens.await(10_000) { field.isEnabled }
    }
}
