/*
 * Tracks live activities through lifecycle callbacks and combines them with dictation and service
 * state to decide whether an update install must wait and whether the app is ready for use.
 * register must run before activities are created, or the earlier ones are never seen.
 */
package de.ralnezo.flowhello

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import java.util.Collections
import java.util.WeakHashMap

internal object AppUpdateReadiness {
    /**
     * Weak keys let a collected activity drop out even if onActivityDestroyed was not delivered.
     */
    private val activities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    fun register(application: Application) = application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, b: Bundle?) { activities += a }
        override fun onActivityDestroyed(a: Activity) { activities -= a }
        override fun onActivityStarted(a: Activity) = Unit
        override fun onActivityResumed(a: Activity) = Unit
        override fun onActivityPaused(a: Activity) = Unit
        override fun onActivityStopped(a: Activity) = Unit
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
    })
    // The dictation label shows "■" while recording and "…" while processing
    fun busy() = AppUpdatePolicy.installAllowed(DictationService.active?.label == "■", DictationService.active?.label == "…", HelloService.blocksAppUpdate() || activities.any { it is AppUpdateWorkOwner && it.blocksAppUpdate() }).not()
    fun state(c: Context) = State(
        c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
        HelloService.isConnected,
        c.getSharedPreferences("hello", Context.MODE_PRIVATE).getBoolean("server", false) || ModelCatalog.speechPresent(c.filesDir),
        DictationService.active != null)
    data class State(val microphone: Boolean, val accessibility: Boolean, val models: Boolean, val service: Boolean) { val ready get() = microphone && accessibility && models && service }
}
