// Stand-in for ML Kit text recognition, as far as WorkbenchActivity uses it: it hands recognition
// to Debian's tesseract command (packages tesseract-ocr, tesseract-ocr-eng, tesseract-ocr-deu) and
// reports through the Play services Task stand-in.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executors

interface TextRecognizerOptionsInterface

/** The recognized text, its lines separated by line breaks. */
class Text internal constructor(val text: String)

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
    fun close()
}

object TextRecognition {
    /** Only Latin-script options exist; they read English and German. */
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TesseractRecognizer()
}

/** Runs `tesseract <png> stdout -l eng+deu` for each image, one at a time on its own thread. */
private class TesseractRecognizer : TextRecognizer {
    private val worker = Executors.newSingleThreadExecutor()

    override fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        // The pixels are copied before returning, because the caller may recycle the bitmap once
        // the task completes.
        val png = File.createTempFile("ocr", ".png")
        val written = runCatching { png.outputStream().use(image::writePng) }.getOrDefault(false)
        worker.execute {
            try {
                check(written) { "The image could not be written as PNG" }
                val tesseract = ProcessBuilder("tesseract", png.path, "stdout", "-l", "eng+deu")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val text = tesseract.inputStream.bufferedReader().use { it.readText() }.trim()
                check(tesseract.waitFor() == 0 && text.isNotEmpty()) { "tesseract read no text" }
                task.finish(Text(text), null)
            } catch (e: Exception) {
                task.finish(null, e)
            } finally {
                png.delete()
            }
        }
        return task
    }

    /** Lets a queued image finish, then ends the worker thread. */
    override fun close() = worker.shutdown()
}
