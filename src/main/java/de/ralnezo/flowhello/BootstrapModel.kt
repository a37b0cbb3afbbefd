/*
 * Reports whether a bundled speech model ships in the app assets and installs it from there.
 * available requires a small manifest whose schema, asset path, byte count and hash match the
 * constants and the catalog entry, then checks the asset's real length. Any exception along the
 * way makes it return false, and starter refuses to run unless it returns true.
 */
package de.ralnezo.flowhello

import android.content.Context
import org.json.JSONObject

object BootstrapModel {
    const val PATH = "bootstrap/spokenly4.gguf"
    const val BYTES = 396_700_512L

    fun available(c: Context): Boolean = runCatching {
        c.assets.open("bootstrap/manifest.json").use { manifest ->
            val text = manifest.readNBytes(2049).also { require(it.size <= 2048) }.toString(Charsets.UTF_8)
            val o = JSONObject(text)
            require(o.getInt("schema") == 1 && o.getString("asset") == PATH && o.getLong("bytes") == BYTES && o.getString("sha256") == ModelCatalog.spokenly.sha256)
        }
        c.assets.openFd(PATH).use { require(it.length == BYTES) }
    }.isSuccess

    internal fun starter(c: Context, installer: ModelInstaller, transfer: ModelTransfer, progress: (String, Long, Long) -> Unit) {
        check(available(c))
        installer.starter(ModelCatalog.speech, ModelCatalog.spokenly, { c.assets.open(PATH) }, transfer, progress) {
            // The final lambda turns on both preference flags; commit writes synchronously, and
            // check throws if the write fails.
            check(c.getSharedPreferences("hello", Context.MODE_PRIVATE).edit().putBoolean("liveEditing", true).putBoolean("fastMode", true).commit())
        }
    }
}
