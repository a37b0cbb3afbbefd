/*
 * Launches VocabularyImportActivity with a kind extra; its result returns under request code
 * REQUEST.
 */
package de.ralnezo.flowhello

import android.app.Activity
import android.content.Intent

object VocabularyImport {
    const val REQUEST = 4721
    fun open(activity: Activity, kind: String) {
        activity.startActivityForResult(Intent(activity, VocabularyImportActivity::class.java).putExtra("kind", kind), REQUEST)
    }
}
