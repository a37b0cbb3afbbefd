/*
 * Starts the app as a launcher would and checks that its first screen shows text. The test
 * resolves the one activity of the app's own package that answers a launcher intent, builds it
 * through Robolectric's full lifecycle and walks the window's view tree for shown, non-blank
 * texts. It prints them, requires at least one and then renders the same decor view into a PNG.
 * visibleTexts and save sit in the companion object, so they can be called without an instance.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way the launcher does: resolves the manifest's launcher activity, launches it,
 * prints the visible texts of its screen and saves a picture of it as target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails the test when no activity, or more than one, answers the launcher intent.
        val info = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out Activity>
        // setClassName gives the intent the resolved component, and setup() runs create, start,
        // resume and visible, so the screen is laid out before it is read.
        val activity = Robolectric.buildActivity(type, launch.setClassName(context, info.name)).setup().get()
        val texts = visibleTexts(activity.window.decorView)
        texts.forEach(::println)
        assertTrue(texts.isNotEmpty())
        save(activity.window.decorView, File("target/app-start.png"))
    }

    companion object {
        /**
         * A hidden view drops its whole subtree; groups are read in child order, depth first, so
         * the list follows the tree rather than the screen.
         */
        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }

        fun save(view: View, file: File) {
            // A view that has not been laid out reports 0, so the picture falls back to 1080 by
            // 1920.
            val width = view.width.takeIf { it > 0 } ?: 1080
            val height = view.height.takeIf { it > 0 } ?: 1920
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Creates target/ when it is missing; the relative path always has a parent.
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.path}")
        }
    }
}
