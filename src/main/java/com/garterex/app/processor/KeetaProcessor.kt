/*
 * Turns a Keeta offer screenshot into RideData. The lower 75% of the bitmap goes through OCR and
 * its lines are cleaned. processFromText, which can also be called with ready lines, rejects
 * marked text and requires a positive price. It then fills distance, pickup time and both
 * addresses from separate helpers that return 0 or a placeholder when nothing matches.
 */
package com.garterex.app.processor

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import com.garterex.app.model.Platform
import com.garterex.app.model.RideData
import com.garterex.app.ocr.OCRProcessor
import java.util.Locale

class KeetaProcessor(private val ocrProcessor: OCRProcessor) {

    fun processScreenshot(bitmap: Bitmap): RideData? {
        Log.d(TAG, "📸 Iniciando processScreenshot Keeta via OCR...")
        try {
            // Região inferior de 75% da altura da tela
            val cardHeight = (bitmap.height * 0.75).toInt()
            // A 2400 px tall bitmap gives cardHeight 1800, so the region spans y 600 to 2400.
            val region = RectF(
                0f,
                (bitmap.height - cardHeight).toFloat(),
                bitmap.width.toFloat(),
                bitmap.height.toFloat()
            )
            val fullText = ocrProcessor.processRegionSync(bitmap, region, "keeta_bottom_crop")
            
            if (fullText.isBlank()) return null
            
            // Runs of ordinary, no-break, narrow, figure or zero-width spaces collapse to one
            // space, and empty lines are dropped.
            val lines = fullText.split("\n")
                .map { it.replace("[\\s\\u00A0\\u202F\\u2007\\u200B]+".toRegex(), " ").trim() }
                .filter { it.isNotEmpty() }
                
            Log.d(TAG, "DEBUG OCR LINES Keeta: ${lines.joinToString(" | ")}")
            return processFromText(lines)
        } catch (e: Exception) { 
            // Any exception is logged and yields null instead of propagating.
            Log.w(TAG, "⚠️ OCR Keeta falhou: ${e.message}")
        }
        return null
    }

    fun processFromText(texts: List<String>): RideData? {
        // The marker test is a substring match on all lines joined, so the marker anywhere rejects
        // the offer; the helpers still get the original lines.
        val fullText = texts.joinToString(" ").lowercase(Locale.ROOT)
        
        // Verifica se existe a marcação do próprio aplicativo GarteRex
        if (fullText.contains("garterex") || fullText.contains("cgmp")) {
            Log.d(TAG, "❌ GarteRex/CGMP detectado no texto. Descartando.")
            return null
        }

        val totalValue = extractPriceFromList(texts)
        // Price is the only required field; distance and time may stay 0.
        if (totalValue <= 0) {
            Log.d(TAG, "❌ Preço não detectado na oferta Keeta.")
            return null
        }

        val distanceKm = extractDistance(texts)
        val pickupMinutes = extractTime(texts)
        val addresses = extractAddresses(texts)

        val category = "Keeta Moto"
        
        // Price 12.5 and 3.2 km give keeta_12.5_Keeta_Moto_3.2, and equal price and distance give
        // equal ids.
        val offerId = "keeta_${totalValue}_${category}_$distanceKm".replace(" ", "_")

        Log.i(TAG, "🎯 Oferta Keeta extraída: Valor=$totalValue | Cat=$category | Dist=$distanceKm km | Tempo=$pickupMinutes min | De='${addresses.first}' Para='${addresses.second}'")

        return RideData(
            Platform.KEETA,
            totalValue,
            category,
            distanceKm,
            0.0,
            pickupMinutes,
            0,
            0.0,
            0,
            offerId,
            rawOcrText = texts.joinToString(" | "),
            partidaEndereco = addresses.first, 
            destinoEndereco = addresses.second
        )
    }

    /**
     * The first line with a positive price wins. A separator before three digits marks thousands
     * and any other is the decimal point, so "R$ 1.234,56" gives 1234.56 and "R$ 12.50" gives 12.5.
     */
    private fun extractPriceFromList(texts: List<String>): Double {
        for (text in texts) {
            val matchResult = PRICE_REGEX.find(text)
            if (matchResult != null) {
                val priceStr = matchResult.groupValues[1].replace(Regex("[.,](?=\\d{3})"), "").replace(",", ".")
                val price = priceStr.toDoubleOrNull() ?: 0.0
                // A zero price such as "R$ 0,00" does not end the search.
                if (price > 0) return price
            }
        }
        return 0.0
    }

    private fun extractDistance(texts: List<String>): Double {
        for (i in texts.indices) {
            // Lines containing "total" come first, checking that line, then the one before, then
            // the one after; a match there is returned even if it parses to 0.
            if (texts[i].lowercase(Locale.ROOT).contains("total")) {
                val matchThis = DISTANCE_REGEX.find(texts[i])
                if (matchThis != null) return matchThis.groupValues[1].replace(",", ".").toDoubleOrNull() ?: 0.0
                
                // Check on prior line
                if (i > 0) {
                    val matchBefore = DISTANCE_REGEX.find(texts[i - 1])
                    if (matchBefore != null) return matchBefore.groupValues[1].replace(",", ".").toDoubleOrNull() ?: 0.0
                }
                
                // Check on next line
                if (i + 1 < texts.size) {
                    val matchAfter = DISTANCE_REGEX.find(texts[i + 1])
                    if (matchAfter != null) return matchAfter.groupValues[1].replace(",", ".").toDoubleOrNull() ?: 0.0
                }
            }
        }

        // Otherwise the first distance above zero wins, e.g. "2,5 km" gives 2.5.
        for (text in texts) {
            val matchResult = DISTANCE_REGEX.find(text)
            if (matchResult != null) {
                val distStr = matchResult.groupValues[1].replace(",", ".")
                val dist = distStr.toDoubleOrNull() ?: 0.0
                if (dist > 0) return dist
            }
        }
        return 0.0
    }

    private fun extractTime(texts: List<String>): Int {
        for (text in texts) {
            val matchResult = TIME_REGEX.find(text)
            if (matchResult != null) {
                val value = matchResult.groupValues[1].toIntOrNull() ?: 0
                val unit = matchResult.groupValues[2].lowercase(Locale.ROOT)
                // Only the first match counts; units starting with h mean hours, so "2 hora" gives
                // 120.
                return if (unit.startsWith("h")) value * 60 else value
            }
        }
        return 0
    }

    private fun extractAddresses(texts: List<String>): Pair<String, String> {
        var pickup = ""
        var destination = ""

        // i is advanced by hand so the inner loops leave it on the line that ended a block, and an
        // Entrega line ending a Coleta block thus opens the destination block. A later block
        // replaces an earlier one of the same kind.
        var i = 0
        while (i < texts.size) {
            val lower = texts[i].trim().lowercase(Locale.ROOT)

            // Coleta must be the whole line or be followed by a space; the header line itself is
            // not part of the address.
            if (lower == "coleta" || lower.startsWith("coleta ")) {
                val pickupLines = mutableListOf<String>()
                i++
                while (i < texts.size) {
                    val txt = texts[i].trim()
                    val lowerLine = txt.lowercase(Locale.ROOT)
                    // A block ends at the other header, a price line, a line mentioning pegar or
                    // recusar, or the end of the list.
                    if (lowerLine.startsWith("entrega") || lowerLine.contains("r$") || lowerLine.contains("pegar") || lowerLine.contains("recusar")) break
                    pickupLines.add(txt)
                    i++
                }
                pickup = cleanAddress(pickupLines.joinToString(", "))
                // A linha que encerrou o bloco é avaliada novamente
                continue
            } else if (lower.startsWith("entrega")) {
                val destinationLines = mutableListOf<String>()
                i++
                while (i < texts.size) {
                    val txt = texts[i].trim()
                    val lowerLine = txt.lowercase(Locale.ROOT)
                    if (lowerLine.startsWith("coleta") || lowerLine.contains("r$") || lowerLine.contains("pegar") || lowerLine.contains("recusar")) break
                    destinationLines.add(txt)
                    i++
                }
                destination = cleanAddress(destinationLines.joinToString(", "))
                // A linha que encerrou o bloco é avaliada novamente
                continue
            }
            i++
        }

        // Fallback genérico se não encontrar essas marcações pelo formato padrão
        if (pickup.isEmpty() && texts.size > 2) {
            // Runs only when no Coleta block was found. The first two lines over 15 characters
            // holding a comma, dash or digit become pickup and destination, replacing any
            // destination found above, and these exclusions are case-sensitive.
            val potentialAddresses = texts.filter { 
                it.length > 15 && (it.contains(",") || it.contains("-") || Regex("\\d+").containsMatchIn(it)) 
                && !it.contains("R$") && !it.contains("total") && !it.contains("km") && !it.contains("Pegar") 
            }
            if (potentialAddresses.size >= 2) {
                pickup = cleanAddress(potentialAddresses[0])
                destination = cleanAddress(potentialAddresses[1])
            }
        }

        return Pair(
            pickup.ifEmpty { "Coleta Keeta" }, 
            destination.ifEmpty { "Entrega Keeta" }
        )
    }

    private fun cleanAddress(address: String): String {
        // For example, "- Coleta - Rua A, 10," becomes "Rua A, 10"; "Entrega até" precedes
        // "Entrega" so the longer prefix is removed whole.
        var clean = address.replace(Regex("^\\s*-\\s*"), "")
        clean = clean.replace(Regex("^(?:Coleta|Entrega até|Entrega)\\s*-?", RegexOption.IGNORE_CASE), "")
        return clean.trim().trim(',', ' ', '-')
    }

    companion object {
        private const val TAG = "GarteRex-KeetaProc"
        /**
         * Matches one to three digits, optional groups of a separator plus three digits, and an
         * optional two-digit decimal; "R$25" also matches.
         */
        private val PRICE_REGEX = Regex("R\\$\\s*(\\d{1,3}(?:[.,]\\d{3})*(?:[.,]\\d{2})?)", RegexOption.IGNORE_CASE)
        /**
         * Accepts dot or comma decimals, with or without a space before km: "3,2km" and "3.2 km"
         * both match.
         */
        private val DISTANCE_REGEX = Regex("(\\d+[.,]?\\d*)\\s*km", RegexOption.IGNORE_CASE)
        private val TIME_REGEX = Regex("(\\d+)\\s*(min|h|hora|minutos)", RegexOption.IGNORE_CASE)
    }
}
