/*
 * Turns a screenshot of a Rappi offer into a RideData by running OCR on the lower three quarters
 * of the bitmap and parsing the recognized lines. processScreenshot crops the image, calls the OCR
 * processor, collapses whitespace on each line and passes the list to processFromText, which can
 * also be called directly with lines that are already split. processFromText rejects texts that
 * mention garterex or cgmp and requires a positive price. It then pulls distance, minutes and
 * pickup and delivery addresses. When no distance or time is found they become zero, and missing
 * addresses become fixed placeholder labels.
 */
package com.garterex.app.processor

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import com.garterex.app.model.Platform
import com.garterex.app.model.RideData
import com.garterex.app.ocr.OCRProcessor
import java.util.Locale

/**
 * Processador para screenshots da Rappi via OCR.
 */
class RappiProcessor(
    private val ocrProcessor: OCRProcessor
) {
    companion object {
        private const val TAG = "GarteRex-RappiProc"
        
        /**
         * Captures the amount after "R$" with optional thousands groups and cents, e.g. "R$
         * 1.234,56" captures "1.234,56".
         */
        private val PRICE_REGEX = Regex("""R\$\s*(\d{1,3}(?:[.,]\d{3})*(?:[.,]\d{2})?)""", RegexOption.IGNORE_CASE)
        /**
         * Decimal comma or point before "km", e.g. "3,5 km" captures "3,5".
         */
        private val DISTANCE_REGEX = Regex("""(\d+[.,]?\d*)\s*km""", RegexOption.IGNORE_CASE)
        /**
         * Group 2 is the unit, and extractTime reads it to decide whether to convert hours.
         */
        private val TIME_REGEX = Regex("""(\d+)\s*(min|h|hora|minutos)""", RegexOption.IGNORE_CASE)
    }

    fun processScreenshot(bitmap: Bitmap): RideData? {
        Log.d(TAG, "📸 Iniciando processScreenshot Rappi via OCR...")
        return try {
            // Keeps the bottom 75%, e.g. height 2000 gives cropHeight 1500 and cropTop 500, so the
            // region spans y 500 to 2000.
            val cropHeight = (bitmap.height * 0.75).toInt()
            val cropTop = bitmap.height - cropHeight
            val cropRegion = RectF(
                0f, cropTop.toFloat(), bitmap.width.toFloat(), bitmap.height.toFloat()
            )
            
            val rawText = ocrProcessor.processRegionSync(bitmap, cropRegion, "rappi_bottom_crop")
            
            // Blank OCR output means there is no offer, so parsing is skipped.
            if (rawText.isBlank()) return null
            
            // Achata espaços (incluindo espaços duros Unicode) em cada linha
            val texts = rawText.split("\n")
                .map { it.replace(Regex("[\\s\\u00A0\\u202F\\u2007\\u200B]+"), " ").trim() }
                .filter { it.isNotEmpty() }
            Log.d(TAG, "DEBUG OCR LINES Rappi: ${texts.joinToString(" | ")}")
            
            processFromText(texts)
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ OCR Rappi falhou: ${e.message}")
            null
        }
    }

    fun processFromText(texts: List<String>): RideData? {
        val joinedText = texts.joinToString(" ").lowercase()
        if (joinedText.contains("garterex") || joinedText.contains("cgmp")) {
            Log.d(TAG, "❌ GarteRex/CGMP detectado no texto. Descartando.")
            return null
        }

        val price = extractPriceFromList(texts)
        // A price of 0.0 is the extractor's "not found" value, so an offer without a readable
        // price is dropped.
        if (price <= 0.0) {
            Log.d(TAG, "❌ Preço não detectado na oferta Rappi.")
            return null
        }

        val distanceKm = extractDistance(texts)
        val minutes = extractTime(texts)
        val (pickup, delivery) = extractAddresses(texts)

        val category = "Rappi Moto"
        // Built from price, category and distance, e.g. price 12.5 and 3.5 km give
        // "rappi_12.5_Rappi_Moto_3.5".
        val offerId = "rappi_${price}_${category}_${distanceKm}".replace(" ", "_")

        Log.i(TAG, "🎯 Oferta Rappi extraída: Valor=$price | Cat=$category | Dist=$distanceKm km | Tempo=$minutes min | De='$pickup' Para='$delivery'")

        return RideData(
            platform = Platform.RAPPI,
            valor = price,
            categoria = category,
            distanciaViagem = distanceKm,
            tempoViagem = minutes,
            signature = offerId,
            rawOcrText = texts.joinToString(" | "),
            partidaEndereco = pickup,
            destinoEndereco = delivery
        )
    }

    private fun extractPriceFromList(texts: List<String>): Double {
        for (text in texts) {
            PRICE_REGEX.find(text)?.let { match ->
                val priceStr = match.groupValues[1].replace(Regex("[.,](?=\\d{3})"), "").replace(",", ".")
                val price = priceStr.toDoubleOrNull() ?: 0.0
                // Zero or unparseable matches don't stop the scan, and the next line is tried.
                if (price > 0) return price
            }
        }
        return 0.0
    }

    private fun extractDistance(texts: List<String>): Double {
        for (text in texts) {
            DISTANCE_REGEX.find(text)?.let { match ->
                val distStr = match.groupValues[1].replace(",", ".")
                val dist = distStr.toDoubleOrNull() ?: 0.0
                if (dist > 0) return dist
            }
        }
        return 0.0
    }

    private fun extractTime(texts: List<String>): Int {
        for (text in texts) {
            TIME_REGEX.find(text)?.let { match ->
                val value = match.groupValues[1].toIntOrNull() ?: 0
                val unit = match.groupValues[2].lowercase()
                // The first line that matches returns, even when its value is 0, and "h" or "hora"
                // multiply by 60, so "2 h" gives 120.
                return if (unit.startsWith("h")) value * 60 else value
            }
        }
        return 0
    }

    private fun extractAddresses(texts: List<String>): Pair<String, String> {
        var pickup = ""
        var delivery = ""

        var i = 0
        while (i < texts.size) {
            val line = texts[i].trim().lowercase()
            // The label line itself is not added, and the address is collected from the following
            // lines until another label, a price or a button word appears.
            if (line.contains("coleta") || line.contains("retirada") || line.contains("loja")) {
                val addressLines = mutableListOf<String>()
                i++
                while (i < texts.size) {
                    val nextLine = texts[i].trim()
                    val nextLowerCase = nextLine.lowercase()
                    if (nextLowerCase.contains("entrega") || nextLowerCase.contains("cliente") || nextLowerCase.contains("r$") || nextLowerCase.contains("começar") || nextLowerCase.contains("aceitar")) {
                        break
                    }
                    addressLines.add(nextLine)
                    i++
                }
                pickup = cleanAddress(addressLines.joinToString(", "))
                // Together with the i++ at the end of the loop, this leaves i on the line that
                // stopped collection, so that line is examined as a possible label.
                i-- // Recua para não pular o rótulo 'Entrega' seguinte
            } else if (line.contains("entrega") || line.contains("cliente")) {
                val addressLines = mutableListOf<String>()
                i++
                while (i < texts.size) {
                    val nextLine = texts[i].trim()
                    val nextLowerCase = nextLine.lowercase()
                    if (nextLowerCase.contains("coleta") || nextLowerCase.contains("retirada") || nextLowerCase.contains("loja") || nextLowerCase.contains("r$") || nextLowerCase.contains("começar") || nextLowerCase.contains("aceitar")) {
                        break
                    }
                    addressLines.add(nextLine)
                    i++
                }
                delivery = cleanAddress(addressLines.joinToString(", "))
                i-- // Recua para não pular o rótulo seguinte
            }
            i++
        }

        // Fallback sem rótulos: usa as primeiras linhas com cara de endereço
        if (pickup.isEmpty() && delivery.isEmpty() && texts.size > 2) {
            // Keeps lines longer than 12 characters that contain a comma, a hyphen or a digit and
            // none of the excluded words, checked case-sensitively, and the first two become
            // pickup and delivery.
            val unmatched = texts.filter { 
                it.length > 12 && (it.contains(",") || it.contains("-") || it.contains(Regex("\\d+"))) && 
                !it.contains("R$") && !it.contains("km") && !it.contains("Começar") && !it.contains("Aceitar")
            }
            if (unmatched.size >= 2) {
                pickup = cleanAddress(unmatched[0])
                delivery = cleanAddress(unmatched[1])
            }
        }

        // The placeholders ensure RideData always receives non-empty addresses.
        if (pickup.isEmpty()) pickup = "Coleta Rappi"
        if (delivery.isEmpty()) delivery = "Entrega Rappi"

        return Pair(pickup, delivery)
    }

    /**
     * Strips a leading hyphen and a leading label, then trims stray separators, e.g. "- Coleta -
     * Rua A, 10," becomes "Rua A, 10".
     */
    private fun cleanAddress(address: String): String {
        return address
            .replace(Regex("""^\s*-\s*"""), "")
            .replace(Regex("""^(?:Coleta|Entrega|Retirada)\s*-?""", RegexOption.IGNORE_CASE), "")
            .trim()
            .trim(',', ' ', '-')
    }
}
