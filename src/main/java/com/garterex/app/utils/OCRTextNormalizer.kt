package com.garterex.app.utils

/**
 * Prepares one OCR line for the processors' parsers: every run of white space, no-break (U+00A0),
 * narrow no-break (U+202F), figure (U+2007) and zero-width (U+200B) spaces becomes one space, and
 * the currency sign that OCR reads as "RS" or "R S" before an amount becomes "R$".
 */
object OCRTextNormalizer {
    private val SPACES = Regex("[\\s\\u00A0\\u202F\\u2007\\u200B]+")
    private val MISREAD_CURRENCY = Regex("\\bR ?S(?= ?\\d)")

    fun normalize(text: String): String =
        text.replace(SPACES, " ").trim().replace(MISREAD_CURRENCY, "R\\$")
}
