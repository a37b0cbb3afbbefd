/*
 * Drives the style-learning screens and AdaptiveStyleStore under Robolectric, checking both what
 * the screens show and what the store holds afterwards. Most tests first call
 * AdaptiveStyleStore.configure with a retention in days and two source flags: the first allows
 * dictations, the second allows chats. They then either open a screen with Screens.fromHome or
 * write examples straight into the store, and read results back through settings, scopes, revision
 * and apply. Activity rows are tapped with Screens.click and dialog entries with inDialog, which
 * idles the main looper so each tap's effects are visible before the next assertion.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The "Learn style" screens, reached from the home screen, and the PROCESS_TEXT entry. */
@RunWith(RobolectricTestRunner::class)
class StyleTest {
    private val app get() = Screens.app
    private val learnStyle get() = uiString(R.string.ui_learn_style)

    @Test
    fun retentionTurnsLearningOnAndOff() {
        // Screens.fromHome taps the home entry with this label and hands back the screen it opens,
        // so later clicks and text reads act on that activity.
        val screen = Screens.fromHome(learnStyle)
        Screens.click(screen, uiString(R.string.ui_retention))
        // Picking a period turns learning on, and only then does the screen list the learning
        // sources, which is what the next assertion relies on.
        inDialog(uiString(R.string.ui_7_days))
        assertEquals(7, AdaptiveStyleStore.settings(app).days)
        assertTrue(uiString(R.string.ui_learning_sources) in Screens.texts(screen))

        Screens.click(screen, uiString(R.string.ui_retention))
        // Choosing Off does not act at once: a second dialog asks for confirmation, and the
        // retention becomes 0 days only after the turn-off entry is tapped.
        inDialog(uiString(R.string.ui_off))
        inDialog(uiString(R.string.ui_turn_off))
        assertEquals(0, AdaptiveStyleStore.settings(app).days)
        assertFalse(uiString(R.string.ui_learning_sources) in Screens.texts(screen))
    }

    @Test
    fun sourceSwitchesOnAndOffOnlyAfterConfirming() {
        AdaptiveStyleStore.configure(app, 7, false, false)
        val screen = Screens.fromHome(learnStyle)
        val dictations = uiString(R.string.ui_learn_from_own_dictations)
        // A switch row's text is its label, " · ", and its current state, so the row is found by
        // its Off text; turning the source on needs no confirmation.
        Screens.click(screen, "$dictations · ${uiString(R.string.ui_off)}")
        assertTrue(AdaptiveStyleStore.settings(app).learnDictations)

        // The same row now reads On; tapping it only opens the confirmation dialog, so the setting
        // stays true until the turn-off entry is chosen.
        Screens.click(screen, "$dictations · ${uiString(R.string.ui_on)}")
        assertTrue("still on until confirmed", AdaptiveStyleStore.settings(app).learnDictations)
        inDialog(uiString(R.string.ui_turn_off))
        assertFalse(AdaptiveStyleStore.settings(app).learnDictations)
        assertTrue("$dictations · ${uiString(R.string.ui_off)}" in Screens.texts(screen))
    }

    @Test
    fun ownExampleIsAnalyzedIntoTheOverview() {
        AdaptiveStyleStore.configure(app, 7, false, false)
        val screen = Screens.fromHome(learnStyle)
        Screens.click(screen, uiString(R.string.ui_add_own_example))
        // The example is a greeting line, a blank line and one sentence, entered into the screen's
        // first text field.
        field(screen).setText("Hallo Alex,\n\nich komme morgen.")
        Screens.click(screen, uiString(R.string.ui_analyze_example))
        assertEquals(uiString(R.string.ui_style_features_applied), ShadowToast.getTextOfLatestToast())
        val texts = Screens.texts(screen)
        // After analysis the screen shows the learning overview and lists the app by its label.
        assertTrue(texts.toString(), uiString(R.string.ui_learning_overview) in texts && "WhatsApp" in texts)
        // The analyzed example counts as exactly one observation under the PRIVATE category.
        assertTrue(texts.toString(), "${StyleCategory.PRIVATE.label} · ${uiString(R.string.ui_1_observation)}" in texts)
    }

    @Test
    fun learningOverviewGroupsTheLearnedContexts() {
        AdaptiveStyleStore.configure(app, 7, false, false)
        // manualExample records an example for a package and category directly in the store,
        // without going through any screen.
        AdaptiveStyleStore.manualExample(app, "com.whatsapp", StyleCategory.PRIVATE, "Ich komme morgen vorbei.")
        val screen = Screens.fromHome(learnStyle)
        Screens.click(screen, uiString(R.string.ui_learning_overview))
        val texts = Screens.texts(screen)
        // The overview groups what was learned into a categories section and an apps section, with
        // the app listed by its label.
        for (text in listOf(uiString(R.string.ui_categories), uiString(R.string.ui_apps), "WhatsApp")) {
            assertTrue("$text in $texts", text in texts)
        }
    }

    @Test
    fun scopeDetailShowsAndResetsAHabit() {
        // Five examples with a greeting and one line break, none ending in a period, give the app
        // scope five observations to count.
        learnFiveWithoutPeriod()
        val screen = Screens.fromHome(learnStyle)
        Screens.click(screen, uiString(R.string.ui_learning_overview))
        Screens.click(screen, "WhatsApp")
        val finalPeriod = AdaptiveEffect.FINAL_PERIOD.label
        // The result line reads "not learned" with 0 of 5 observations having a final period,
        // since none of the five examples ends with one.
        val result = uiString(R.string.ui_result_stat_enabledcount_of_stat_count_observations_with_this_fea, uiString(R.string.ui_learned_no), 0, 5)
        assertTrue(Screens.texts(screen).toString(), finalPeriod in Screens.texts(screen) && result in Screens.texts(screen))

        // The reset button's label embeds the effect's label, so it is built the same way the
        // screen builds it.
        Screens.click(screen, uiString(R.string.ui_reset_stat_effect_label, finalPeriod))
        inDialog(uiString(R.string.ui_reset))
        assertFalse(finalPeriod in Screens.texts(screen))
        // Scope ids have the form kind/CATEGORY/package; after the reset the FINAL_PERIOD entry
        // still exists in the app scope, but its count is back to 0.
        val scope = AdaptiveStyleStore.scopes(app).single { it.id == "app/PRIVATE/com.whatsapp" }
        assertEquals(0, scope.effects.single { it.effect == AdaptiveEffect.FINAL_PERIOD }.count)
    }

    @Test
    fun previewAppliesTheLearnedHabits() {
        learnFiveWithoutPeriod()
        val screen = Screens.fromHome(learnStyle)
        Screens.click(screen, uiString(R.string.ui_learning_overview))
        Screens.click(screen, "WhatsApp")
        // The preview shows a fixed sample next to the same sample with the app scope's learned
        // habits applied; both texts are asserted below.
        Screens.click(screen, uiString(R.string.ui_try_effect))
        val texts = Screens.texts(screen)
        // Learned: no final period and one line break after the greeting.
        assertTrue(texts.toString(), "Hallo Alex,\n\nich melde mich morgen." in texts && "Hallo Alex,\nich melde mich morgen" in texts)
    }

    @Test
    fun chatProfileIsCreatedFromTheOverview() {
        // Chat learning is on and dictation learning is off, because a chat profile can only be
        // created while chats are a source.
        AdaptiveStyleStore.configure(app, 7, false, true)
        val screen = Screens.fromHome(learnStyle)
        Screens.click(screen, uiString(R.string.ui_learning_overview))
        Screens.click(screen, uiString(R.string.ui_create_chat_profile))
        // The dialogs come in order: app, then category, then a text field for the alias in the
        // newest dialog, then save.
        inDialog("WhatsApp")
        inDialog(StyleCategory.PRIVATE.label)
        field(ShadowDialog.getLatestDialog().window!!.decorView).setText("Anna")
        inDialog(uiString(R.string.ui_save))
        val texts = Screens.texts(screen)
        assertTrue(texts.toString(), "Anna" in texts && uiString(R.string.ui_chat_profile) in texts)
        // Exactly one CHAT scope must exist, carrying the alias typed into the dialog.
        val profile = AdaptiveStyleStore.scopes(app).single { it.kind == AdaptiveKind.CHAT }
        assertEquals("Anna", profile.alias)

        // Choosing the profile for the next dictation finishes the screen and leaves a
        // ConversationChoice that consume returns for the com.whatsapp package, with the profile's
        // chatKey.
        Screens.click(screen, uiString(R.string.ui_use_for_the_next_dictation))
        assertTrue(screen.isFinishing)
        assertEquals(profile.chatKey, ConversationChoice.consume(app, "com.whatsapp", 1, null)?.key)
    }

    @Test
    fun selectedTextFromAnotherAppIsLearned() {
        val selection = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, "Hallo Alex,\n\nich komme morgen.")
        // The selection menu offers one entry per matching activity; the person picks "learn style".
        val target = app.packageManager.queryIntentActivities(selection, 0).map { it.activityInfo }
            .single { it.loadLabel(app.packageManager) == app.getString(R.string.action_learn_style_with_consierge) }
        // The activity is started with the PROCESS_TEXT intent aimed at the class the package
        // manager matched, just as the selection menu would start it.
        val screen = Robolectric.buildActivity(OwnExampleActivity::class.java, selection.setClassName(app, target.name)).setup().get()
        // Learning is off at first: the text waits until a period is chosen.
        assertTrue(uiString(R.string.ui_the_selected_text_has_not_been_analyzed_yet_choose_a_period_if_yo) in Screens.texts(screen))
        Screens.click(screen, uiString(R.string.ui_retention))
        inDialog(uiString(R.string.ui_7_days))
        // Choosing a period does not alter the selected text; it stays in the field exactly as it
        // arrived in EXTRA_PROCESS_TEXT.
        assertEquals("Hallo Alex,\n\nich komme morgen.", field(screen).text.toString())
        Screens.click(screen, uiString(R.string.ui_app))
        inDialog("WhatsApp")
        Screens.click(screen, uiString(R.string.ui_category))
        inDialog(StyleCategory.PRIVATE.label)
        // The authorship switch must be on before analysis; it is tapped while it still reads Off.
        Screens.click(screen, "${uiString(R.string.ui_i_wrote_this_text_myself)} · ${uiString(R.string.ui_off)}")
        Screens.click(screen, uiString(R.string.ui_analyze_example))
        assertTrue(screen.isFinishing)
        // RESULT_CANCELED returns no EXTRA_PROCESS_TEXT, so the calling app keeps its selection
        // unchanged while the example is still learned.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        // The analyzed selection becomes one observation in the app scope for the chosen package
        // and category.
        assertEquals(1, AdaptiveStyleStore.scopes(app).single { it.id == "app/PRIVATE/com.whatsapp" }.count)
    }

    @Test
    fun learnTicketsAreSingleUseAndShortLived() {
        AdaptiveStyleStore.configure(app, 7, false, false)
        val pkg = "com.whatsapp"
        // The local helper defaults to a MANUAL ticket with no chat; each call asks the store for
        // a new ticket.
        fun ticket(source: AdaptiveSource = AdaptiveSource.MANUAL, chat: String? = null) =
            AdaptiveStyleStore.ticket(app, pkg, StyleCategory.PRIVATE, chat, source)
        // A ticket is refused (null) when its source is switched off: here dictations are off, and
        // a 64-character chat key needs chat learning.
        assertNull("dictations are not a source yet", ticket(AdaptiveSource.RAW_DICTATION))
        assertNull("chat learning is off", ticket(chat = "a".repeat(64)))

        val once = ticket()
        // The first use of a ticket learns; a second use of the same ticket is refused even with
        // new text.
        assertTrue(AdaptiveStyleStore.learn(app, once, "Ich komme morgen."))
        assertFalse("used up", AdaptiveStyleStore.learn(app, once, "Wir sehen uns heute."))
        // Text that differs only by a doubled space and a trailing newline counts as already
        // learned, so whitespace does not make it new.
        assertFalse("learned already", AdaptiveStyleStore.learn(app, ticket(), "Ich  komme morgen.\n"))
        // A line starting with "> " is treated as quoted text and leaves nothing to learn, so
        // learn returns false.
        assertFalse("nothing to learn", AdaptiveStyleStore.learn(app, ticket(), "> zitiert: wir sehen uns."))

        val beforeChange = ticket()
        // Any change of settings, here switching dictations on, makes tickets issued before it
        // invalid.
        AdaptiveStyleStore.configure(app, 7, true, false)
        assertFalse("settings changed since", AdaptiveStyleStore.learn(app, beforeChange, "Wir sehen uns heute."))

        // With dictations now on, a RAW_DICTATION ticket is issued; idling the main looper 181 s
        // puts it just past the three-minute limit.
        val late = ticket(AdaptiveSource.RAW_DICTATION)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
        assertFalse("older than three minutes", AdaptiveStyleStore.learn(app, late, "Wir sehen uns heute."))
        // Of all the learn calls above, only the first one counted, so the single app scope has
        // one observation.
        assertEquals(1, AdaptiveStyleStore.scopes(app).single { it.kind == AdaptiveKind.APP }.count)
    }

    @Test
    fun aSelectionIsTakenOnlyWhenItFitsAndIsConfirmed() {
        AdaptiveStyleStore.configure(app, 7, false, false)
        // select starts OwnExampleActivity by its own class name with the given text as the
        // selection.
        fun select(text: String) = Robolectric.buildActivity(OwnExampleActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").setClassName(app, OwnExampleActivity::class.java.name)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text)).setup().get()
        // A 5-character selection is under the 6-character minimum, so the screen finishes at once
        // and only shows the toast.
        assertTrue("five characters", select("Hallo").isFinishing)
        assertEquals(uiString(R.string.ui_select_6_to_2_000_characters_from_text_you_wrote_yourself), ShadowToast.getTextOfLatestToast())
        // 2001 characters is one over the 2,000 maximum and is refused the same way.
        assertTrue("more than 2,000", select("a".repeat(2001)).isFinishing)

        val screen = select("Ich komme morgen.")
        assertFalse(screen.isFinishing)
        // A selection that fits keeps the screen open, but analysis without an app, a category and
        // the authorship switch only shows a toast.
        Screens.click(screen, uiString(R.string.ui_analyze_example))
        assertEquals(uiString(R.string.ui_choose_the_app_and_category_and_confirm_that_you_wrote_the_text), ShadowToast.getTextOfLatestToast())
        // The screen stays open and the store holds no scope at all.
        assertTrue(!screen.isFinishing && AdaptiveStyleStore.scopes(app).isEmpty())
    }

    @Test
    fun learnedHabitsApplyFromTheClosestScope() {
        AdaptiveStyleStore.configure(app, 7, false, false)
        // Five examples with a final period teach the PRIVATE category to add one; the same five
        // without it teach the com.whatsapp app scope to leave it out.
        val withPeriod = listOf("Ich komme morgen.", "Wir sehen uns heute.", "Das klappt bestimmt.", "Danke dir vielmals.", "Bis später dann.")
        withPeriod.forEach { assertTrue(AdaptiveStyleStore.manualCategoryExample(app, StyleCategory.PRIVATE, it)) }
        withPeriod.forEach { assertTrue(AdaptiveStyleStore.manualExample(app, "com.whatsapp", StyleCategory.PRIVATE, it.removeSuffix("."))) }
        fun apply(pkg: String, explicit: Boolean = false) =
            AdaptiveStyleStore.apply(app, pkg, StyleCategory.PRIVATE, null, "Bis morgen Alex", explicit)
        // apply looks for the closest scope: com.whatsapp has its own habit, so the text keeps no
        // period.
        assertEquals("the app's own habit", "Bis morgen Alex", apply("com.whatsapp"))
        // org.telegram.messenger has no app scope, so the category habit applies and a period is
        // added.
        assertEquals("the category's habit", "Bis morgen Alex.", apply("org.telegram.messenger"))
        assertEquals("a chosen style wins", "Bis morgen Alex", apply("org.telegram.messenger", explicit = true))
    }

    /** The store reads the wall clock; instrumenting it lets the test's clock run the days. */
    @Test
    @Config(instrumentedPackages = ["de.ralnezo.flowhello.AdaptiveStyleStore"])
    fun retentionEndsAndWipesWhatWasLearned() {
        AdaptiveStyleStore.configure(app, 30, false, false)
        AdaptiveStyleStore.manualExample(app, "com.whatsapp", StyleCategory.PRIVATE, "Ich komme morgen.")
        // days advances the main looper's clock, which the instrumented store reads, so time
        // passes without waiting.
        days(20)
        AdaptiveStyleStore.manualExample(app, "org.telegram.messenger", StyleCategory.PRIVATE, "Wir sehen uns heute.")
        // A shorter period starts anew and keeps only what lies within it.
        AdaptiveStyleStore.configure(app, 7, false, false)
        // Moving from 30 days to 7 starts a new period and keeps only the example from day 20; the
        // day-0 example is older than the new 7-day window.
        assertEquals(listOf("org.telegram.messenger"), AdaptiveStyleStore.scopes(app).mapNotNull { it.pkg })
        val expires = AdaptiveStyleStore.settings(app).expiresAt
        days(6)
        // Same 7-day period with only a source flag changed, six days later; expiresAt must not
        // move.
        AdaptiveStyleStore.configure(app, 7, true, false)
        assertEquals("the same period keeps its end", expires, AdaptiveStyleStore.settings(app).expiresAt)

        val revision = AdaptiveStyleStore.revision(app)
        // One more day reaches the end of the 7-day period: retention switches itself off and the
        // revision goes up.
        days(1)
        assertEquals(0, AdaptiveStyleStore.settings(app).days)
        assertTrue(revision < AdaptiveStyleStore.revision(app))
        AdaptiveStyleStore.configure(app, 7, false, false)
        // Turning learning on again starts empty; the expired rows were deleted, not hidden.
        assertEquals("nothing comes back", emptyList<AdaptiveScope>(), AdaptiveStyleStore.scopes(app))
    }

    @Test
    fun turningASourceOffDropsWhatItTaught() {
        // Both sources on, so a chat profile, a dictation and manual examples can all be recorded
        // before the export.
        AdaptiveStyleStore.configure(app, 7, true, true)
        val chat = "c".repeat(64)
        assertTrue(AdaptiveStyleStore.registerChat(app, "com.whatsapp", StyleCategory.PRIVATE, chat, "Anna"))
        // The dictation goes to org.telegram.messenger, so that app scope is taught only by a
        // dictation.
        val dictation = AdaptiveStyleStore.ticket(app, "org.telegram.messenger", StyleCategory.PRIVATE, null, AdaptiveSource.RAW_DICTATION)
        assertTrue(AdaptiveStyleStore.learn(app, dictation, "Ich komme morgen."))
        assertTrue(AdaptiveStyleStore.manualExample(app, "com.whatsapp", StyleCategory.PRIVATE, "Wir sehen uns heute.", chat))
        assertTrue(AdaptiveStyleStore.manualExample(app, "com.whatsapp", StyleCategory.PRIVATE, "Das klappt bestimmt."))
        // The export is taken while all four scopes exist, to check later that importing it cannot
        // restore dropped rows.
        val exported = AdaptiveStyleStore.portableJson(app)

        // Switching dictations off removes the telegram app scope it taught; the category and
        // com.whatsapp scopes stay because manual examples also fed them.
        AdaptiveStyleStore.configure(app, 7, false, true)
        assertEquals(setOf("category/PRIVATE", "app/PRIVATE/com.whatsapp", "chat/PRIVATE/com.whatsapp/$chat"), scopeIds())
        // Switching chats off removes the chat scope together with its profile.
        AdaptiveStyleStore.configure(app, 7, false, false)
        assertEquals("the profile goes with its rows", setOf("category/PRIVATE", "app/PRIVATE/com.whatsapp"), scopeIds())
        // The import is accepted, yet rows from switched-off sources stay gone.
        assertTrue(AdaptiveStyleStore.importPortable(app, exported, AdaptiveStyleStore.revision(app)))
        assertEquals("an import brings none of it back", setOf("category/PRIVATE", "app/PRIVATE/com.whatsapp"), scopeIds())
    }

    private fun scopeIds() = AdaptiveStyleStore.scopes(app).map { it.id }.toSet()

    /**
     * Advances the main looper by n days; combined with the instrumented store this moves the
     * store's clock too.
     */
    private fun days(n: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(n))

    /** Five WhatsApp examples: greeting with one line break, no final period. */
    private fun learnFiveWithoutPeriod() {
        AdaptiveStyleStore.configure(app, 7, false, false)
        listOf("ich komme morgen", "wir sehen uns heute", "das klappt bestimmt", "danke dir vielmals", "bis später dann")
            .forEach { assertTrue(AdaptiveStyleStore.manualExample(app, "com.whatsapp", StyleCategory.PRIVATE, "Hallo Alex,\n$it")) }
    }

    private fun field(activity: Activity) = field(activity.window.decorView)

    /**
     * Searches breadth-first: each step yields the children of every ViewGroup in the previous
     * level and stops when a level is empty (ifEmpty gives null), and flatten walks the levels in
     * order; first throws NoSuchElementException when there is no EditText.
     */
    private fun field(root: View): EditText = generateSequence(listOf(root)) { level ->
        level.flatMap { view -> (view as? ViewGroup)?.let { group -> List(group.childCount, group::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<EditText>().first()

    /** Taps [text] in the dialog on top. */
    private fun inDialog(text: String) {
        // Acts on the newest dialog only; a missing text fails with the list of texts that are
        // visible.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val view = Screens.find(root, text) ?: error("no \"$text\" in ${AppStart.visibleTexts(root)}")
        // The matched view is often a plain label, so the search climbs its parents to the first
        // clickable one, such as a list row, and clicks that.
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        // Idling the main looper runs the work the click posted, so the next assertion sees its
        // result.
        ShadowLooper.idleMainLooper()
    }
}
