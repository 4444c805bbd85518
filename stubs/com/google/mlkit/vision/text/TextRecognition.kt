// Replacement for ML Kit's TextRecognition, whose recognizer runs only as Android native code: the
// client hands each image to Debian's Tesseract (`tesseract <png> stdout -l por`) on a worker
// thread and gives its output as the Task's Text. A failed run or a closed client fails the Task.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer()

    private class TesseractRecognizer : TextRecognizer {
        private val executor = Executors.newSingleThreadExecutor()
        @Volatile private var closed = false

        override fun process(image: InputImage): Task<Text> {
            if (closed) return Tasks.forException(IllegalStateException("This detector is already closed!"))
            return Tasks.call(executor) { Text(recognize(image.bitmap)) }
        }

        private fun recognize(bitmap: Bitmap): String {
            val png = File.createTempFile("ocr", ".png")
            try {
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "por")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                val text = process.inputStream.bufferedReader().readText()
                if (process.waitFor() != 0) throw IOException("tesseract exited with ${process.exitValue()}")
                return text
            } finally {
                png.delete()
            }
        }

        override fun close() {
            closed = true
            executor.shutdown()
        }
    }
}
