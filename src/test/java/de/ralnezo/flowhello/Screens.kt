package de.ralnezo.flowhello

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Drives the app from its home screen, as a person would. */
object Screens {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The home screen after setup was seen once. */
    fun home(): MainActivity {
        app.getSharedPreferences("hello", Context.MODE_PRIVATE).edit().putBoolean("setupSeen", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Taps the home row titled [title] and starts the screen it asks for. */
    fun fromHome(title: String): Activity = follow(home()) { click(it, title) }

    /** Runs [action] on [from] and starts the activity it asked for. */
    fun follow(from: Activity, action: (Activity) -> Unit): Activity {
        action(from)
        val intent: Intent = shadowOf(from).nextStartedActivity ?: error("nothing started")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun texts(activity: Activity): List<String> = AppStart.visibleTexts(activity.window.decorView)

    /** Clicks the clickable view holding the visible text [text]. */
    fun click(activity: Activity, text: String) {
        val view = find(activity.window.decorView, text) ?: error("no \"$text\" in ${texts(activity)}")
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        ShadowLooper.idleMainLooper()
    }

    fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Idles the main looper until [done], for at most [millis]. */
    fun await(millis: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Dispatches a touch [action] at ([x], [y]) to [view]. */
    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        MotionEvent.obtain(now, now, action, x, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        ShadowLooper.idleMainLooper()
    }

    /** Taps the row titled [text] in the open option menu. */
    fun tapInMenu(text: String) {
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView
        val view = find(menu, text) ?: error("no \"$text\" in ${AppStart.visibleTexts(menu)}")
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        ShadowLooper.idleMainLooper()
    }
}
