// Replacement for ML Kit's recognised text: the text Tesseract read, line by line.
package com.google.mlkit.vision.text

class Text(val text: String)
