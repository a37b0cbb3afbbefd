/*
 * Holds per-task text settings in SharedPreferences under keys prefixed with the task kind name.
 * read and save use the same prefix and key names, so they must change together. plan turns the
 * settings into a LanPlan, either through LanRouting or directly from the stored route and server.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.content.SharedPreferences

/** Sprache, Anweisung und optionale Übersteuerung der LAN-Zielauswahl je Textaufgabe. */
internal data class TextModeSettings(
    val language: String = "English",
    val instruction: String = "",
    /** null bedeutet: normale Auswahl über LanRouting. */
    val route: LanRoute? = null,
    val serverId: String = "",
    val model: String = "",
) {
    fun save(p: SharedPreferences, k: TextTaskKind) {
        // A limit breach throws IllegalArgumentException before anything is written.
        require(language.length <= 60 && instruction.length <= 1000 && model.length <= 256)
        // Keys take the form textMode_<kind name>_language and so on.
        val n = "textMode_${k.name}_"
        p.edit()
            .putString(n + "language", language)
            .putString(n + "instruction", instruction)
            .putString(n + "route", route?.name)
            .putString(n + "server", serverId)
            .putString(n + "model", model)
            .apply()
    }

    fun plan(c: Context, task: LanTask = LanTask.CLEANUP): LanPlan {
        // Without an override, serverId and model are not used.
        if (route == null) return LanRouting.plan(c, task)
        // The server is null when no server has this id or several do, and a blank model keeps the
        // server's own model.
        val server = LanServers(c).all().singleOrNull { it.id == serverId }?.let {
            if (model.isBlank()) it else it.withModel(task, model)
        }
        return LanPlan(c.applicationContext, route, server, task)
    }

    companion object {
        /**
         * Missing keys fall back to defaults, and a stored route name that matches no LanRoute
         * entry reads as null, meaning normal routing.
         */
        fun read(p: SharedPreferences, k: TextTaskKind): TextModeSettings {
            val n = "textMode_${k.name}_"
            return TextModeSettings(
                language = p.getString(n + "language", "English") ?: "",
                instruction = p.getString(n + "instruction", "") ?: "",
                route = p.getString(n + "route", null)?.let { raw -> LanRoute.entries.firstOrNull { it.name == raw } },
                serverId = p.getString(n + "server", "") ?: "",
                model = p.getString(n + "model", "") ?: "",
            )
        }
    }
}
