/*
 * Builds a LanPlan for a task from the stored server selection. PHONE_ONLY skips the server
 * lookup. If the lookup of the configured server fails, the plan gets a null server instead of an
 * exception.
 */
package de.ralnezo.flowhello

import android.content.Context

object LanRouting {
    fun remoteConfigured(context: Context, task: LanTask): Boolean =
        LanServers(context).selection(task).route != LanRoute.PHONE_ONLY

    fun plan(context: Context, task: LanTask): LanPlan {
        val servers = LanServers(context)
        val selection = servers.selection(task)
        val server = if (selection.route == LanRoute.PHONE_ONLY) null
        else runCatching { servers.configured(task).second }.getOrNull()
        // Passes the application context, so the plan does not hold on to the caller's context.
        return LanPlan(context.applicationContext, selection.route, server, task)
    }
}
