/*
 * Lists two local correction model files stored under filesDir/refiner, each with its own prompt
 * template; the "fastMode" preference selects SPOKENLY, and QWEN is selected otherwise.
 */
package de.ralnezo.flowhello

import android.content.Context
import java.io.File

/** Verfügbare Modelle für die lokale Textkorrektur. */
enum class RefinerModel(val filename: String, val cacheKey: String) {
    QWEN("qwen.gguf", "qwen4b-q4k"),
    SPOKENLY("spokenly4.gguf", "spokenly-q4km");

    fun file(context: Context) = File(context.filesDir, "refiner/$filename")
    fun prompt(context: Context): String = when (this) {
        // QWEN rereads its prompt from the bundled asset on every call, while SPOKENLY uses an
        // inline template with a {{TEXT}} placeholder.
        QWEN -> context.assets.open("refine-prompt.txt").bufferedReader().use { it.readText() }
        SPOKENLY -> "text: {{TEXT}}\nout:"
    }

    companion object {
        fun selected(context: Context) =
            if (context.getSharedPreferences("hello", Context.MODE_PRIVATE)
                    .getBoolean("fastMode", false)
            ) SPOKENLY else QWEN
    }
}
