package de.ralnezo.flowhello

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paired LAN servers and each task's route, kept as JSON in a private preferences file. Writes
 * are committed synchronously and throw when they fail.
 */
class LanServers(context: Context) {
    /** Nothing stored means PHONE_ONLY without a server. */
    data class Selection(val route: LanRoute, val serverId: String?)

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun all(): List<LanServer> {
        val stored = JSONArray(prefs.getString(SERVERS, null) ?: return emptyList())
        return List(stored.length()) { index ->
            val item = stored.getJSONObject(index)
            LanServer(
                id = item.getString("id"),
                name = item.getString("name"),
                url = item.getString("url"),
                certificateSha256 = item.getString("certificateSha256"),
                deviceId = item.getString("deviceId"),
                token = item.getString("token"),
                replyModel = item.optString("replyModel"),
                cleanupModel = item.optString("cleanupModel"),
            )
        }
    }

    /**
     * Replaces the server whose id matches ignoring case; otherwise appends it.
     */
    fun save(server: LanServer) {
        synchronized(LOCK) {
            val servers = all().toMutableList()
            val index = servers.indexOfFirst { it.id.equals(server.id, true) }
            if (index >= 0) servers[index] = server else servers += server
            write(servers)
        }
    }

    fun remove(id: String) {
        synchronized(LOCK) { write(all().filterNot { it.id.equals(id, true) }) }
    }

    fun selection(task: LanTask): Selection = Selection(
        prefs.getString(ROUTE + task.name, null)
            ?.let { raw -> LanRoute.entries.firstOrNull { it.name == raw } } ?: LanRoute.PHONE_ONLY,
        prefs.getString(SERVER + task.name, null),
    )

    /** Without a server id the stored one is kept, so phone-only routing does not forget it. */
    fun select(task: LanTask, route: LanRoute, serverId: String? = null) {
        val editor = prefs.edit().putString(ROUTE + task.name, route.name)
        if (serverId != null) editor.putString(SERVER + task.name, serverId)
        check(editor.commit()) { "LAN selection not saved" }
    }

    /** Throws when no stored server matches the selected id. */
    fun configured(task: LanTask): Pair<Selection, LanServer> {
        val selection = selection(task)
        return selection to all().first { it.id.equals(selection.serverId, true) }
    }

    private fun write(servers: List<LanServer>) {
        val array = JSONArray()
        servers.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("url", it.url)
                    .put("certificateSha256", it.certificateSha256)
                    .put("deviceId", it.deviceId)
                    .put("token", it.token)
                    .put("replyModel", it.replyModel)
                    .put("cleanupModel", it.cleanupModel)
            )
        }
        check(prefs.edit().putString(SERVERS, array.toString()).commit()) { "LAN servers not saved" }
    }

    companion object {
        private const val FILE = "lan-servers-v1"
        private const val SERVERS = "servers"
        private const val ROUTE = "route_"
        private const val SERVER = "server_"
        // Instances are made on the main and worker threads; saves and removals read and write
        // the whole list, so they are serialised.
        private val LOCK = Any()
    }
}
