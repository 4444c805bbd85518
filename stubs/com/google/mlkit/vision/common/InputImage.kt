// Replacement for ML Kit's InputImage (its recognizer runs only as Android native code): holds the
// bitmap that the Tesseract-backed TextRecognizer in this folder reads.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
            InputImage(
                if (rotationDegrees == 0) bitmap
                else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                    Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
            )
    }
}
