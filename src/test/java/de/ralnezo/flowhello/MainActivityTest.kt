/*
 * Checks the home screen. Its rows show their texts, a tapped row opens its activity, and a plain
 * first launch of MainActivity, built without the Screens helpers, starts SetupActivity.
 */
package de.ralnezo.flowhello

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun homeShowsItsRows() {
        val texts = Screens.texts(Screens.home())
        for (row in listOf(R.string.ui_personalize, R.string.ui_tools, R.string.ui_recent_dictations, R.string.ui_open_diagnostics)) {
            assertTrue(uiString(row), uiString(row) in texts)
        }
    }

    @Test
    fun firstStartOpensSetup() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // nextStartedActivity is the first intent the activity fired, and its component must be
        // SetupActivity.
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun rowOpensItsScreen() {
        assertTrue(Screens.fromHome(uiString(R.string.ui_recent_dictations)) is RecentDictationsActivity)
    }
}
