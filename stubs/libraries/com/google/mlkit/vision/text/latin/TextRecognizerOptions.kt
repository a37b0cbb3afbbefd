// Stand-in for ML Kit's Latin-script recognizer options, as far as WorkbenchActivity uses them:
// recognition is handed to the tesseract command with English and German.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
