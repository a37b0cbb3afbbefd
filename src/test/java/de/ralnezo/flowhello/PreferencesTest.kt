/*
 * SettingsUi holds shared helpers for the settings tests. It walks a view tree depth-first, clicks
 * the nearest clickable ancestor of a visible text, types into visible text fields in tree order
 * and builds the "label · on/off" text of a switch row. Every tap and type idles the main looper
 * afterwards, so the screen has reacted before the next check. PreferencesTest uses these helpers
 * to drive settings screens from home, then checks both the screen texts and what the reader
 * functions return from the "hello" shared preferences. dialog() always returns the latest dialog,
 * so each dialog step must follow the tap that opened it.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import de.ralnezo.flowhello.SettingsUi.dialog
import de.ralnezo.flowhello.SettingsUi.fields
import de.ralnezo.flowhello.SettingsUi.root
import de.ralnezo.flowhello.SettingsUi.switch
import de.ralnezo.flowhello.SettingsUi.tap
import de.ralnezo.flowhello.SettingsUi.type
import de.ralnezo.flowhello.SettingsUi.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Taps, typing and dialogs on any window, for the settings screens. */
internal object SettingsUi {
    /**
     * A getter, so each access reads the "hello" preferences file of the current application.
     */
    val prefs get() = Screens.app.getSharedPreferences("hello", Context.MODE_PRIVATE)

    /**
     * Pre-order: each view comes before its subtree, and children come in index order, so the list
     * follows the tree's reading order.
     */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun root(activity: Activity): View = activity.window.decorView

    /** The window of the dialog shown last. */
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun texts(root: View) = AppStart.visibleTexts(root)

    /** Clicks the first clickable view holding the visible text [text]; headings of that text are passed over. */
    fun tap(root: View, text: String) {
        // Matches exact visible text. For each match in tree order, the walk goes up from the view
        // itself to the first clickable ancestor. A heading with no clickable ancestor yields null
        // and is skipped, and if no match yields a target the call fails with the texts it saw.
        val target = views(root).filter { it is TextView && it.isShown && it.text.toString() == text }
            .firstNotNullOfOrNull { view -> generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } }
            ?: error("no \"$text\" to tap in ${texts(root)}")
        target.performClick()
        // Runs the click's posted work before the caller checks anything.
        ShadowLooper.idleMainLooper()
    }

    fun tap(activity: Activity, text: String) = tap(root(activity), text)

    /** Types into the visible text fields of [root], in their order. */
    fun type(root: View, vararg values: String) {
        val fields = views(root).filterIsInstance<EditText>().filter { it.isShown }
        // The value at each index goes into the field at that index. Extra values throw
        // IndexOutOfBoundsException, and fields without a value keep their text.
        values.forEachIndexed { index, value -> fields[index].setText(value) }
        ShadowLooper.idleMainLooper()
    }

    /**
     * The same filter as type, so an index here names the field that type would fill.
     */
    fun fields(root: View) = views(root).filterIsInstance<EditText>().filter { it.isShown }

    /**
     * For example, switch("Notes", false) gives "Notes · " followed by the off string; the
     * separator must match the row text exactly.
     */
    fun switch(label: String, on: Boolean) = "$label · ${uiString(if (on) R.string.ui_on else R.string.ui_off)}"
}

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val prefs get() = SettingsUi.prefs
    private val save get() = uiString(R.string.ui_save)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bubbleLookShowsInThePreview() {
        // Opens the dictation button settings, where each appearance row opens a choice dialog.
        val screen = Screens.fromHome(uiString(R.string.ui_dictation_button))
        tap(screen, uiString(R.string.ui_symbol)); tap(dialog(), uiString(R.string.ui_sound_wave))
        tap(screen, uiString(R.string.ui_size)); tap(dialog(), "46 dp")
        tap(screen, uiString(R.string.ui_opacity)); tap(dialog(), "40 %")
        assertTrue(Screens.texts(screen).containsAll(listOf(uiString(R.string.ui_sound_wave), "46 dp", "40 %")))

        val button = views(root(screen)).filterIsInstance<SpeechButton>().single()
        // Choosing the sound wave sets the button's symbol index to 1.
        assertEquals(1, button.symbol)
        val picture = Bitmap.createBitmap(button.width, button.height, Bitmap.Config.ARGB_8888)
        button.draw(Canvas(picture))
        val middle = button.height / 2
        // A 46 dp disc at density 1, drawn at 40 % of full alpha.
        val covered = (0 until picture.width).count { picture.getPixel(it, middle) ushr 24 > 0 }
        assertTrue("disc is $covered px wide", covered in 45..47)
        // 40 % of 255 is 102. The sample 18 px left of centre lies inside the 23 px radius.
        assertEquals(102, picture.getPixel(button.width / 2 - 18, middle) ushr 24)
    }

    @Test
    fun writingStylePerCategoryAndPerApp() {
        val screen = Screens.fromHome(uiString(R.string.ui_writing_style_per_app))
        tap(screen, StyleCategory.PRIVATE.label)
        tap(dialog(), WritingStyle.BUSINESS.label)
        // The stored style is the category's, and the app row below shows it through its category.
        assertEquals(WritingStyle.BUSINESS, Personalization.categoryStyle(prefs, StyleCategory.PRIVATE))
        // Telegram follows its category.
        assertTrue("${StyleCategory.PRIVATE.label} · ${WritingStyle.BUSINESS.label}" in Screens.texts(screen))

        // Opening an app row reveals its style row.
        tap(screen, "WhatsApp")
        tap(screen, uiString(R.string.ui_style_for_name, "WhatsApp"))
        tap(dialog(), WritingStyle.RELAXED.label)
        assertEquals(WritingStyle.RELAXED, Personalization.style(prefs, Personalization.styleKey("com.whatsapp")))
        // The other package has no own style, so it still follows its category's BUSINESS.
        assertEquals(WritingStyle.BUSINESS, Personalization.style(prefs, Personalization.styleKey("org.telegram.messenger")))
        assertTrue(uiString(R.string.ui_custom_style_current_label, WritingStyle.RELAXED.label) in Screens.texts(screen))
    }

    @Test
    fun extraAppsArePickedAndGetAProfile() {
        // An installed launcher app that is none of the built-in targets.
        val notes = ApplicationInfo().apply { packageName = "org.example.notes"; nonLocalizedLabel = "Notes" }
        // Registers the package, its activity and a MAIN/LAUNCHER filter, so a launcher query
        // lists the app.
        shadowOf(Screens.app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = notes.packageName; applicationInfo = notes })
            addOrUpdateActivity(ActivityInfo().apply { packageName = notes.packageName; name = "org.example.notes.Main"; applicationInfo = notes })
            addIntentFilterForActivity(ComponentName(notes.packageName, "org.example.notes.Main"),
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val screen = Screens.fromHome(uiString(R.string.ui_writing_style_per_app))
        tap(screen, uiString(R.string.ui_choose_more_apps))
        // The row text is the label, a newline and the package, followed by " · " and the off
        // string.
        tap(dialog(), switch("Notes\norg.example.notes", false))
        tap(dialog(), save)
        assertEquals(setOf("org.example.notes"), ExtraApps.packages(prefs))
        assertTrue("Notes" in Screens.texts(screen))
    }

    @Test
    fun phrasesOfAStyleAreAddedAndEdited() {
        val styles = Screens.fromHome(uiString(R.string.ui_writing_style_per_app))
        // The tapped text is the style label joined with the phrases label, because both form one
        // visible text.
        val phrases = Screens.follow(styles) { tap(it, WritingStyle.BUSINESS.label + uiString(R.string.ui_phrases)) }
        tap(phrases, uiString(R.string.ui_add_phrase))
        // The first field takes the written text and the second the spoken phrase; the row then
        // shows "phrase  →  text".
        type(dialog(), "Mit freundlichen Grüßen", "mein Gruß")
        tap(dialog(), save)
        tap(phrases, "mein Gruß  →  Mit freundlichen Grüßen")
        // Only the first field is typed, so the phrase stays and only the text changes.
        type(dialog(), "Beste Grüße")
        tap(dialog(), save)
        // Phrases are stored per style under "phrases_" plus the style name.
        assertEquals(listOf(WordRule("mein Gruß", "Beste Grüße")), Personalization.read(prefs, "phrases_BUSINESS"))
        assertTrue("mein Gruß  →  Beste Grüße" in Screens.texts(phrases))
    }

    @Test
    fun replySwitches() {
        val screen = Screens.fromHome(uiString(R.string.ui_reply_suggestions))
        // Reply suggestions start off; turning them on enables the package checked below.
        tap(screen, switch(uiString(R.string.ui_enable_reply_suggestions_322), false))
        assertEquals(ReplyAccess.ENABLED, TargetApp.replyAccess(prefs, "org.thoughtcrime.securesms", 0))
        // This per-app switch starts on. Turning it off hides replies for that package only, while
        // the next package stays enabled.
        tap(screen, switch(uiString(R.string.ui_show_in_1_s, "Signal"), true))
        assertEquals(ReplyAccess.HIDDEN, TargetApp.replyAccess(prefs, "org.thoughtcrime.securesms", 0))
        assertEquals(ReplyAccess.ENABLED, TargetApp.replyAccess(prefs, "com.whatsapp", 0))
        tap(screen, uiString(R.string.ui_use_visible_messages))
        tap(dialog(), uiString(R.string.ui_five_messages))
        // Choosing five messages stores 5 as the reply count.
        assertEquals(5, TargetApp.replyCount(prefs))
    }

    @Test
    fun replyTonesAndDefaultTone() {
        val replies = Screens.fromHome(uiString(R.string.ui_reply_suggestions))
        val tones = Screens.follow(replies) { tap(it, uiString(R.string.ui_reply_tones_and_goals)) }
        tap(tones, switch(ReplyTone.FLIRTY.label, false))
        tap(tones, uiString(R.string.ui_use_on_a_short_tap))
        tap(dialog(), ReplyTone.FLIRTY.label)
        // The newly switched-on tone is appended after the two that were on.
        assertEquals(listOf(ReplyTone.NEUTRAL, ReplyTone.WARM, ReplyTone.FLIRTY), ReplyPreferences.tones(prefs, null))
        // This package has no own tones, so its default follows the global short-tap choice.
        assertEquals(ReplyTone.FLIRTY, ReplyPreferences.defaultTone(prefs, "com.whatsapp"))
        assertTrue(ReplyTone.FLIRTY.label in Screens.texts(tones))
    }

    @Test
    fun dictionaryWordsAreAddedSearchedEditedAndDeleted() {
        // A rule whose two sides are equal shows as the bare word, without an arrow.
        Personalization.save(prefs, "words", listOf(WordRule("Müller", "Müller")))
        val screen = Screens.fromHome(uiString(R.string.ui_dictionary))
        tap(screen, uiString(R.string.ui_add_word))
        type(dialog(), "Karvento", "Carvento")
        tap(dialog(), save)
        // Rows read "heard  →  written", so the typed pair shows reversed.
        assertEquals(listOf("Carvento  →  Karvento", "Müller"), rows(screen))

        // The search "mueller" finds "Müller", so "ue" matches the umlaut. Clearing the field
        // restores the full list.
        type(root(screen), "mueller")
        assertEquals(listOf("Müller"), rows(screen))
        type(root(screen), "")

        tap(screen, "Carvento  →  Karvento")
        type(dialog(), "Karvento GmbH")
        tap(dialog(), save)
        tap(screen, "Müller")
        tap(dialog(), uiString(R.string.ui_delete))
        assertEquals(listOf(WordRule("Carvento", "Karvento GmbH")), Personalization.read(prefs, "words"))
        assertEquals(listOf("Carvento  →  Karvento GmbH"), rows(screen))
    }

    @Test
    fun learnsAWordFromTheLastDictation() {
        val screen = Screens.fromHome(uiString(R.string.ui_dictionary))
        // Learning must be on before remember has any use.
        tap(screen, switch(uiString(R.string.ui_remember_the_last_own_dictation_for_correction), false))
        Personalization.remember(prefs, "Termin mit Herrn Carvento morgen")
        tap(screen, uiString(R.string.ui_correct_last_dictation))
        type(dialog(), "Termin mit Herrn Karvento morgen")
        tap(dialog(), uiString(R.string.ui_check_word_pair))
        // The check fills the two fields with the corrected word first, then the word as dictated.
        assertEquals(listOf("Karvento", "Carvento"), fields(dialog()).map { it.text.toString() })
        tap(dialog(), save)
        assertEquals(listOf(WordRule("Carvento", "Karvento")), Personalization.read(prefs, "words"))
    }

    @Test
    fun entryDialogRefusesEmptyAndClashingEntries() {
        Personalization.save(prefs, "words", listOf(WordRule("hallo", "Hallo")))
        // Exactly 250 snippets put the list at its cap before the dialog opens.
        Personalization.save(prefs, "snippets", List(250) { WordRule("kürzel $it", "Text $it") })
        val screen = Screens.fromHome(uiString(R.string.ui_text_snippets))
        tap(screen, uiString(R.string.ui_add_text_snippet))
        val dialog = dialog()
        // The dialog's first field is the text and the second the shortcut.
        val (text, shortcut) = fields(dialog)
        fun saveWith(written: String, heard: String): CharSequence? {
            type(dialog, written, heard)
            tap(dialog, save)
            // The dialog does not clear an error on its own, so each attempt below resets the
            // field it flagged.
            return text.error ?: shortcut.error
        }
        // Whitespace-only text counts as empty.
        assertEquals(uiString(R.string.ui_please_enter_text), saveWith(" ", "gruß"))
        text.error = null
        assertEquals(uiString(R.string.ui_please_enter_a_shortcut), saveWith("Viele Grüße", ""))
        shortcut.error = null
        // The duplicate check ignores case: "KÜRZEL 7" matches "kürzel 7".
        assertEquals(uiString(R.string.ui_variant_already_exists), saveWith("Viele Grüße", "KÜRZEL 7"))
        shortcut.error = null
        // A clash with the word list is also found regardless of case.
        assertEquals(uiString(R.string.ui_shortcut_already_exists_in_the_other_list), saveWith("Viele Grüße", "HALLO"))
        shortcut.error = null
        // The list already held 250 entries in the attempts above, which reported other errors. So
        // the cap is checked only after the empty and clash checks pass.
        assertEquals(uiString(R.string.ui_maximum_250_entries), saveWith("Viele Grüße", "gruß"))
        // A refused save keeps the dialog open and stores nothing.
        assertTrue(dialog.isShown)
        assertEquals(250, Personalization.read(prefs, "snippets").size)

        // At the cap an entry can still be changed.
        tap(dialog(), uiString(R.string.ui_cancel))
        // Only part of the list shows until all 250 entries are revealed.
        tap(screen, uiString(R.string.ui_show_all_entries_size_entries, 250))
        tap(screen, "kürzel 0  →  Text 0")
        type(dialog(), "Neuer Text")
        tap(dialog(), save)
        assertTrue(WordRule("kürzel 0", "Neuer Text") in Personalization.read(prefs, "snippets"))
    }

    @Test
    fun learningRefusesWithoutADictationAndForLongRewrites() {
        val screen = Screens.fromHome(uiString(R.string.ui_dictionary))
        tap(screen, switch(uiString(R.string.ui_remember_the_last_own_dictation_for_correction), false))
        tap(screen, uiString(R.string.ui_correct_last_dictation))
        // Without a remembered dictation, a toast appears and no dialog opens.
        assertEquals(uiString(R.string.ui_dictate_briefly_first_then_correct_here), ShadowToast.getTextOfLatestToast())

        Personalization.remember(prefs, "eins zwei drei vier fünf sechs sieben")
        tap(screen, uiString(R.string.ui_correct_last_dictation))
        val field = fields(dialog()).single()
        // A seven-word rewrite is refused as not a single short word, and the error sits on the
        // field.
        field.setText("one two three four five six seven")
        tap(dialog(), uiString(R.string.ui_check_word_pair))
        assertEquals(uiString(R.string.ui_please_enter_a_single_short_word_correction), field.error)
        // Switching learning off forgets the dictation.
        tap(dialog(), uiString(R.string.ui_cancel))
        tap(screen, switch(uiString(R.string.ui_remember_the_last_own_dictation_for_correction), true))
        // Switching learning off also clears the remembered dictation.
        assertEquals(null, Personalization.last())
    }

    @Test
    fun replyTonesKeepOneAndAppsKeepTheirOwn() {
        val replies = Screens.fromHome(uiString(R.string.ui_reply_suggestions))
        val global = Screens.follow(replies) { tap(it, uiString(R.string.ui_reply_tones_and_goals)) }
        tap(global, switch(ReplyTone.WARM.label, true))
        // Neutral is the last active tone after Warm went off, so switching it off is refused with
        // a toast and the switch stays on.
        tap(global, switch(ReplyTone.NEUTRAL.label, true))
        assertEquals(uiString(R.string.ui_at_least_one_reply_tone_must_stay_active), ShadowToast.getTextOfLatestToast())
        assertTrue(switch(ReplyTone.NEUTRAL.label, true) in Screens.texts(global))
        assertEquals(listOf(ReplyTone.NEUTRAL), ReplyPreferences.tones(prefs, null))

        val whatsapp = Screens.follow(replies) { tap(it, uiString(R.string.ui_variants_in_app_label, "WhatsApp")) }
        // Before the app has its own variants, its screen does not list the Spicy tone.
        assertTrue(ReplyTone.SPICY.label !in Screens.texts(whatsapp))
        tap(whatsapp, switch(uiString(R.string.ui_custom_variants_for_this_app), false))
        tap(whatsapp, switch(ReplyTone.SPICY.label, false))
        // The app's own list starts from Neutral and Warm although the global list now holds only
        // Neutral, then adds Spicy.
        assertEquals(listOf(ReplyTone.NEUTRAL, ReplyTone.WARM, ReplyTone.SPICY), ReplyPreferences.tones(prefs, "com.whatsapp"))
        assertEquals(listOf(ReplyTone.NEUTRAL), ReplyPreferences.tones(prefs, null))
        // An app without its own variants follows the global list.
        assertEquals(listOf(ReplyTone.NEUTRAL), ReplyPreferences.tones(prefs, "org.telegram.messenger"))
    }

    @Test
    fun appFollowsItsCategoryUntilItHasItsOwnStyle() {
        val screen = Screens.fromHome(uiString(R.string.ui_writing_style_per_app))
        tap(screen, "Outlook")
        tap(screen, uiString(R.string.ui_category_for_name, "Outlook"))
        tap(dialog(), StyleCategory.OTHER.label)
        // Category OTHER resolves to ORIGINAL for this app, which has no own style.
        assertEquals(WritingStyle.ORIGINAL, Personalization.style(prefs, Personalization.styleKey("com.microsoft.office.outlook")))
        tap(screen, uiString(R.string.ui_style_for_name, "Outlook"))
        tap(dialog(), WritingStyle.SOCIAL.label)
        tap(screen, uiString(R.string.ui_style_for_name, "Outlook"))
        tap(dialog(), uiString(R.string.ui_inherit_from_category))
        // Choosing inherit removes the app's style key instead of storing a value.
        assertFalse(prefs.contains(TargetApp.OUTLOOK.styleKey))
        assertTrue("${StyleCategory.OTHER.label} · ${WritingStyle.ORIGINAL.label}" in Screens.texts(screen))
    }

    @Test
    fun bubbleResetClearsOnlyWhatWasChosen() {
        // Stores a size of 3, an opacity of 0, a symbol of 2 and shrink set to true.
        prefs.edit().putInt("size", 3).putInt("opacity", 0).putInt("symbol", 2).putBoolean("shrink", true).commit()
        val screen = Screens.fromHome(uiString(R.string.ui_dictation_button))
        assertTrue(switch(uiString(R.string.ui_show_as_a_dot_when_shrunk), false) in Screens.texts(screen))
        tap(screen, uiString(R.string.ui_reset_appearance))
        tap(dialog(), uiString(R.string.ui_size))
        // The size alone returns to 34 dp, while the stored opacity of 0 still shows as 20 %.
        assertEquals(listOf("34 dp", "20 %"), Screens.texts(screen).filter { it.endsWith(" dp") || it.endsWith(" %") })
        tap(screen, uiString(R.string.ui_reset_appearance))
        tap(dialog(), uiString(R.string.ui_entire_appearance))
        assertEquals(listOf("34 dp", "80 %"), Screens.texts(screen).filter { it.endsWith(" dp") || it.endsWith(" %") })
        // A full reset also removes the symbol and shrink keys, and opacity shows 80 %.
        assertFalse(prefs.contains("symbol") || prefs.contains("shrink"))
        assertFalse(switch(uiString(R.string.ui_show_as_a_dot_when_shrunk), false) in Screens.texts(screen))
    }

    /** The entry rows of a word or snippet list: the block after its search field. */
    private fun rows(screen: Activity): List<String> {
        // The search is the first visible text field on the screen.
        val search = fields(root(screen)).first()
        val card = search.parent as ViewGroup
        // The entries are the sibling view right after the search field in its parent, and their
        // visible texts are returned in tree order.
        return AppStart.visibleTexts(card.getChildAt(card.indexOfChild(search) + 1))
    }
}
