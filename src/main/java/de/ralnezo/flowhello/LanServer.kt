package de.ralnezo.flowhello

/**
 * A paired LAN server with the model chosen for each task; a blank model means none chosen.
 * Every instance, including copies, passes LanPairing.validate, so invalid pairings throw here.
 */
data class LanServer(
    val id: String,
    val name: String,
    val url: String,
    val certificateSha256: String,
    val deviceId: String,
    val token: String,
    val replyModel: String = "",
    val cleanupModel: String = "",
) {
    init {
        LanPairing.validate(id, name, url, certificateSha256, deviceId, token)
    }

    fun model(task: LanTask): String = when (task) {
        LanTask.REPLY -> replyModel
        LanTask.CLEANUP -> cleanupModel
    }

    fun withModel(task: LanTask, model: String): LanServer = when (task) {
        LanTask.REPLY -> copy(replyModel = model)
        LanTask.CLEANUP -> copy(cleanupModel = model)
    }

    fun renamed(name: String): LanServer = copy(name = name)
}
