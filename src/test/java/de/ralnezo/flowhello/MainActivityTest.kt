package de.ralnezo.flowhello

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun home(): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("hello", Context.MODE_PRIVATE)
            .edit().putBoolean("setupSeen", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun homeShowsItsRows() {
        val texts = AppStart.visibleTexts(home().window.decorView)
        for (row in listOf(R.string.ui_personalize, R.string.ui_tools, R.string.ui_recent_dictations, R.string.ui_open_diagnostics)) {
            assertTrue(uiString(row), uiString(row) in texts)
        }
    }

    @Test
    fun firstStartOpensSetup() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun rowOpensItsScreen() {
        val activity = home()
        row(activity.window.decorView, uiString(R.string.ui_recent_dictations))!!.performClick()
        assertEquals(RecentDictationsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    companion object {
        /** The clickable row that holds a text. */
        fun row(view: View, text: String): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { row(view.getChildAt(it), text) }
                ?.let { found -> if (found.isClickable) found else generateSequence(found) { it.parent as? View }.firstOrNull { it.isClickable } }
            else -> null
        }
    }
}
