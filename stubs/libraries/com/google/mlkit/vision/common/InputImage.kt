// Stand-in for ML Kit's InputImage, as far as WorkbenchActivity uses it: recognition is handed to
// the tesseract command, which reads the image from a PNG file.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.OutputStream

/** A bitmap and the clockwise rotation, in degrees, that turns it upright. */
class InputImage private constructor(private val bitmap: Bitmap, private val rotationDegrees: Int) {
    /**
     * Writes the upright pixels as PNG; false if they could not be encoded. Under Robolectric,
     * Bitmap.compress encodes real pixels only in the NATIVE graphics mode.
     */
    internal fun writePng(out: OutputStream): Boolean {
        if (rotationDegrees % 360 == 0) return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        val matrix = Matrix().apply { setRotate(rotationDegrees.toFloat()) }
        val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        return upright.compress(Bitmap.CompressFormat.PNG, 100, out).also { upright.recycle() }
    }

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
