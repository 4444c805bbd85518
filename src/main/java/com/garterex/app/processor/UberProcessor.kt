/*
 * Turns OCR text from an Uber driver-app screenshot into a RideData offer, or returns null when
 * the screen is not an offer. processScreenshot first reads the whole-card region and hands its
 * lines to processFromText. If that yields no price, it reads each mapped region, fills fields by
 * region key and filters the combined text. As a last try, it reads the lower 60 % of the bitmap
 * through processOcrFallbackBottom. processFromText trims the text to the offer card, drops surge
 * lines and pulls price, category, metrics, rating, addresses and stop count through the private
 * extract helpers. Both paths reject absolute-exclusion screens that show no offer pattern, the
 * floating-card text, the strings "garterex" and "cgmp", promo banners and low prices.
 */
package com.garterex.app.processor

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import com.garterex.app.model.Platform
import com.garterex.app.model.RideData
import com.garterex.app.ocr.FixedRegionsExtractor
import com.garterex.app.ocr.OCRProcessor
import com.garterex.app.utils.OCRTextNormalizer

/**
 * Holds only the injected OCRProcessor. Every parsing step keeps its state in locals, so nothing
 * from one screenshot carries into the next call.
 */
class UberProcessor(private val ocrProcessor: OCRProcessor) {
    companion object {
        private const val TAG = "GarteRex-UberProc"
        /**
         * Price floor in reais. The region path rejects values from 0.01 up to and including 5.0,
         * while processFromText rejects only values below 5.0.
         */
        private const val MIN_VALID_RIDE_VALUE = 5.0
        
        // Regex para preço Uber. OBS: Evita capturar R$/km se vier em OCR degradado
        private val PRICE_REGEX = Regex("""(?<!\+)(?<!\+\s)R\$\s*(\d+(?:[.,]\d{3})*(?:[.,]\d{1,2})?)(?!\s*/\s*km)""", RegexOption.IGNORE_CASE)
        /**
         * Matches surge tags such as "1.5x" or a range such as "1x - 2.50x". processFromText uses
         * it to drop lines that carry a multiplier but no price.
         */
        private val SURGE_MULTIPLIER_REGEX = Regex("""\b\d+([.,]\d+)?\s*x(?:\s*-\s*\d+([.,]\d+)?\s*x)?\b""", RegexOption.IGNORE_CASE)
        private val DISTANCE_REGEX = Regex("""(\d+[.,]?\d*)\s*km""", RegexOption.IGNORE_CASE)
        private val TIME_REGEX = Regex("""(\d+)\s*(min|h|hora)""", RegexOption.IGNORE_CASE)
        /**
         * Needs a star, an asterisk or whitespace right before the score, so a bare "4,95" at the
         * start of a trimmed line is not found, while "★ 4,95 (120)" is. Group 2 holds the
         * parenthesized count when one is present.
         */
        private val RATING_REGEX = Regex("""(?:★|\*|⭐|\s)([1-5][.,]\d{1,2})\s*(?:\((\d+)\))?""")
        
        /**
         * detectCategory searches this map in insertion order and returns the first hit, so
         * compound keys must stay above their single-word parts: "uber black bag" has to win
         * before "black" or "bag" is tried. Several spellings point to one label, e.g.
         * "adolescente" and "teen" both give "Teen".
         */
        private val UBER_CATEGORIES = mapOf(
            // Compostos primeiro
            "uber black bag" to "Black Bag",
            "black bag" to "Black Bag",
            "uber black" to "Black",
            "uber bag" to "Bag",
            "uber pet" to "Pet",
            "uber teen" to "Teen",
            "uber flash moto" to "Flash Moto",
            "uber flash" to "Flash",
            "uber moto" to "Uber Moto",
            "uber direct" to "Direct",
            "uber green" to "Green",
            "uber vip" to "VIP",
            "uber business" to "Business",
            "uber exclusivo" to "Exclusivo",
            "uber elite" to "Elite",
            "uber envios" to "Envios",
            "uber entregas" to "Entregas",
            "uberx" to "UberX",
            // Únicos depois
            "priority" to "Priority",
            "comfort" to "Comfort",
            "black" to "Black",
            "flash moto" to "Flash Moto",
            "flash" to "Flash",
            "moto" to "Uber Moto",
            "direct" to "Direct",
            "green" to "Green",
            "bag" to "Bag",
            "pet" to "Pet",
            "teen" to "Teen",
            "adolescente" to "Teen",
            "elite" to "Elite",
            "vip" to "VIP",
            "business" to "Business",
            "exclusivo" to "Exclusivo",
            "entregas" to "Entregas",
            "envios" to "Envios",
            "prioridade" to "Prioridade",
            "reserva" to "Reserva"
        )
        
        // Termos de telas administrativas ou de mapa que não são ofertas
        private val ABSOLUTE_SCREENSHOT_EXCLUSIONS = listOf(
            "ficar offline", "ficar online", "offline", "taxa de aceitação", "taxa de aceitacao",
            "taxa de cancelamento", "uber pro", "missão", "missao", "recompensas", "descubra",
            "oportunidades", "promoções", "promoção", "novidade", "novidades", "ganhos da semana",
            "ajustes", "mensagens"
        )
    }

    /**
     * Processa uma tela inteira com Uber mapeando regiões.
     */
    fun processScreenshot(bitmap: Bitmap): RideData? {
        // Regions are keyed rectangles for this bitmap size. Only card_completo and the per-field
        // keys in the when block are acted on; a key the map lacks is simply never read.
        val regions = FixedRegionsExtractor.getUberRegions(bitmap.width, bitmap.height)
        Log.d(TAG, "📐 ${regions.size} regiões mapeadas para ${bitmap.width}x${bitmap.height}")
        
        // 🧪 TESTE PRIORITÁRIO: card_completo expandido
        // Se valor > 0 com dados na região completa, usa e detecta o que veio.
        regions["card_completo"]?.let { fullRect ->
            val fullText = ocrProcessor.processRegionSync(bitmap, fullRect, "card_completo")
            // Whole-card attempt first: a positive price here is returned without reading the
            // per-field regions. A blank OCR result, a discarded card or a card with no price
            // falls through to the region loop below.
            if (fullText.isNotBlank()) {
                val rawLines = fullText.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                // Lines are joined with spaces and lowercased, so every keyword check below sees
                // one string. A hit on the floating-card pattern ("r$/hora", "r$/min" or "valor:
                // r$") ends the whole call with null instead of falling back to regions.
                val fullLinesJoined = rawLines.joinToString(" ").lowercase()
                
                // Proteção: FloatingCard
                if (fullLinesJoined.contains("r\\$/\\s*(?:hora|min)|valor:\\s*r\\$".toRegex(RegexOption.IGNORE_CASE))) {
                    Log.d(TAG, "❌ [OCR-CARD-COMPLETO] Ruído do nosso próprio FloatingCard detectado. Descartando.")
                    return null
                }
                
                // 💡 Verifica se contém botões/padrões de oferta válida para não descartar falsamente
                val hasOfferPattern = RideStateDetector.hasOfferButtonOrPattern(fullLinesJoined, Platform.UBER)
                // Card descartado segue para o processamento por regiões
                var discardCard = false
                
                // Proteção: Exclusões Absolutas (Mapa ou Config)
                if (ABSOLUTE_SCREENSHOT_EXCLUSIONS.any { fullLinesJoined.contains(it) } && !hasOfferPattern) {
                    Log.d(TAG, "❌ [OCR-CARD-COMPLETO] Tela contém exclusão absoluta (mapa ou administrativa) e sem botão de oferta. Descartando.")
                    discardCard = true
                }
                
                // Proteção: Promoções e tempos variáveis (publicidade no mapa/banner superior)
                if (!hasOfferPattern && !discardCard) {
                    // Dual times such as "5-10 min" and bonus amounts such as "+r$ 3" discard the
                    // card. Like the other checks here, they are skipped when an offer pattern was
                    // found.
                    val hasDualTime = fullLinesJoined.contains("\\d+-\\d+\\s*min".toRegex())
                    val hasPromoMoney = fullLinesJoined.contains("\\+r\\$\\s*\\d".toRegex())
                    if (hasDualTime || hasPromoMoney) {
                        Log.d(TAG, "❌ [OCR-CARD-COMPLETO] Ruído de promoção ou tempo variável detectado. Descartando.")
                        discardCard = true
                    }
                }
                
                // Proteção: Palavras-chave críticas
                if (!hasOfferPattern && RideStateDetector.CRITICAL_EXCLUSION_KEYWORDS.any { fullLinesJoined.contains(it) }) {
                    Log.d(TAG, "❌ [OCR-CARD-COMPLETO] Tela contém palavra-chave de exclusão crítica sem botão de oferta. Descartando.")
                    discardCard = true
                }
                
                // discardCard only skips processFromText for this card text; the screenshot is
                // still read region by region afterwards. processFromText repeats most of these
                // filters itself on the same lines.
                if (!discardCard) {
                    Log.d(TAG, "📦 [OCR-CARD-COMPLETO] Passing lines to processFromText:")
                    rawLines.forEachIndexed { idx, line -> Log.d(TAG, "  Line $idx: '$line'") }
                    
                    val fullProcessedData = processFromText(rawLines)
                    // A null result or a zero price is not final: control continues into the
                    // per-region read.
                    if (fullProcessedData != null && fullProcessedData.valor > 0) {
                        Log.i(TAG, "🎯 [OCR-CARD-COMPLETO] Oferta extraída com sucesso: $fullProcessedData")
                        return fullProcessedData
                    }
                }
            }
        }
        
        // Collects a "key: text" entry for every non-empty region. These entries feed the combined
        // filters, the metric and stop scans, the address fallback and rawOcrText.
        val lines = mutableListOf<String>()
        
        var startAddress = ""
        var endAddress = ""
        var category = ""
        var valor = 0.0
        var rating = 0.0
        var ratingCount = 0
        var distanceKm = 0.0
        var durationMin = 0
        
        // Every entry in the regions map is read, card_completo included. Only the keys named in
        // the when block set fields; the others only add to lines.
        for ((key, rect) in regions) {
            val regionText = ocrProcessor.processRegionSync(bitmap, rect, key)
            if (regionText.isBlank()) continue
            
            // 🔤 Normalização crítica antes do parsing
            val normalized = OCRTextNormalizer.normalize(
                regionText.replace(Regex("[\\s\\u00A0\\u202F\\u2007\\u200B]+"), " ").trim()
            )
            // Runs of ordinary, no-break, narrow no-break, figure and zero-width spaces were
            // collapsed to one space before OCRTextNormalizer. Whatever is empty after normalizing
            // is skipped.
            if (normalized.isEmpty()) continue
            
            // The key prefix is lowercased into fullTextCombined along with the text, so "valor:
            // r$ 19,60" would match the floating-card pattern. The floating-card check below
            // strips the prefixes first for that reason.
            lines.add("$key: $normalized")
            Log.d(TAG, "🏷️ [$key] → \"$normalized\"")
            
            // Extração por região
            when (key) {
                "partida_endereco" -> startAddress = normalized
                "destino_endereco" -> endAddress = normalized
                "categoria" -> category = detectCategory(normalized)
                
                "valor" -> valor = extractPrice(normalized)
                
                "nota_passageiro" -> {
                    // extractRating returns (0.0, 0) when the region text holds a price or no
                    // score, so both rating fields may stay zero.
                    val (r, c) = extractRating(normalized)
                    rating = r
                    ratingCount = c
                }
                "distancia_viagem" -> distanceKm = extractDistance(normalized)
                "tempo_viagem" -> durationMin = extractTime(normalized)
            }
        }
        
        // 🚫 Filtro no texto combinado
        val fullTextCombined = lines.joinToString(" ").lowercase()
        // hasOfferPattern is computed once here and gates the absolute-exclusion, promo and
        // critical-keyword checks below. The own-app and floating-card checks apply even when an
        // offer pattern is present.
        val hasOfferPattern = RideStateDetector.hasOfferButtonOrPattern(fullTextCombined, Platform.UBER)
        if (ABSOLUTE_SCREENSHOT_EXCLUSIONS.any { fullTextCombined.contains(it) } && !hasOfferPattern) {
            Log.d(TAG, "❌ [OCR-REGIONS] Tela contém exclusão absoluta (mapa ou administrativa) e sem botão de oferta. Descartando.")
            return null
        }

        // Filtro do Próprio App (GarteRex / CGMP)
        if (fullTextCombined.contains("garterex") || fullTextCombined.contains("cgmp")) {
            Log.d(TAG, "❌ [OCR-REGIONS] GarteRex/CGMP detectado. Descartando.")
            return null
        }

        // 🚫 Filtro contra ruído do FloatingCard nativo (sem o prefixo de região, como "valor: ")
        if (lines.joinToString(" ") { it.substringAfter(": ") }.contains("r\\$/\\s*(?:hora|min)|valor:\\s*r\\$".toRegex(RegexOption.IGNORE_CASE))) {
            Log.d(TAG, "❌ [OCR-REGIONS] Ruído do nosso próprio FloatingCard detectado. Descartando.")
            return null
        }
        
        // 🚫 Ignora cards de Tempo Variável e Promoções da Uber que não são ofertas reais
        if (!hasOfferPattern) {
            val hasDualTime = fullTextCombined.contains("\\d+-\\d+\\s*min".toRegex())
            val hasPromoMoney = fullTextCombined.contains("\\+r\\$\\s*\\d".toRegex())
            if (hasDualTime || hasPromoMoney) {
                Log.d(TAG, "❌ [OCR-FILTER] Ruído de promoção ou tempo variável detectado. Descartando screenshot.")
                return null
            }
        }
        
        if (!hasOfferPattern && RideStateDetector.CRITICAL_EXCLUSION_KEYWORDS.any { fullTextCombined.contains(it) }) {
            Log.d(TAG, "❌ [OCR-FILTER] Tela contém palavra-chave de exclusão crítica e sem botão de oferta. Descartando screenshot.")
            return null
        }
        
        // 🚫 Valor mínimo
        if (valor in 0.01..MIN_VALID_RIDE_VALUE) {
            Log.d(TAG, "❌ [FILTER] Valor R\$$valor abaixo do mínimo (R\$$MIN_VALID_RIDE_VALUE). Ignorando (promoção/desconto).")
            return null
        }
        
        // 🚫 Sem valor detectado
        if (valor <= 0) {
            Log.d(TAG, "⚠️ Valor não encontrado nas regiões. Tentando fallback inferior...")
            // 🔁 ESTRATÉGIA HÍBRIDA: Tenta fallback OCR na área inferior antes de descartar
            val fallbackData = processOcrFallbackBottom(bitmap)
            // The fallback reads the lower part of the screen and runs processFromText, so its
            // result passes that method's own filters and replaces everything gathered from the
            // regions.
            if (fallbackData != null) return fallbackData
        }
        // Reached only when the fallback also found nothing. valor is unchanged at this point, so
        // this check always returns null.
        if (valor <= 0) {
            Log.d(TAG, "❌ Nenhum valor monetário detectado. Ignorando screenshot.")
            return null
        }
        
        // Metrics come from the prefixed lines first. Region values only fill a trip distance or
        // trip time that the text scan left at zero; pickup values come only from the text.
        val allMetrics = extractAllMetrics(lines, fullTextCombined)
        val pickupDist = allMetrics.pickupDistance
        val tripDist = if (allMetrics.tripDistance > 0) allMetrics.tripDistance else if (distanceKm > 0) distanceKm else 0.0
        val pickupTime = allMetrics.pickupTime
        val tripTime = if (allMetrics.tripTime > 0) allMetrics.tripTime else if (durationMin > 0) durationMin else 0
        
        val signature = generateSignature(valor, category, tripDist)
        // rawData drops the "key: " prefixes, so extractAddresses sees the bare region texts in
        // region order.
        val rawData = lines.map { it.substringAfter(": ").trim() }
        
        // Limpeza agressiva de endereços para evitar dados do cartão na UI
        val cleanStart = cleanAddress(startAddress)
        val cleanEnd = cleanAddress(endAddress)
        
        // Each side falls back on its own. A region address that cleanAddress emptied, for
        // instance a blacklisted line, or turned into the placeholder is replaced by the matching
        // side from extractAddresses; a usable one is kept.
        val (finalStart, finalEnd) = if (cleanStart.isEmpty() || cleanStart == "Não identificado" || cleanEnd.isEmpty() || cleanEnd == "Não identificado") {
            val extracted = extractAddresses(rawData)
            Pair(
                if (cleanStart.isEmpty() || cleanStart == "Não identificado") extracted.first else cleanStart, 
                if (cleanEnd.isEmpty() || cleanEnd == "Não identificado") extracted.second else cleanEnd
            )
        } else {
            Pair(cleanStart, cleanEnd)
        }
        
        val stops = countStopsFromText(lines, fullTextCombined)
        // rawOcrText keeps the key prefixes, joined with " | ".
        val blocksSummary = lines.joinToString(" | ")

        return RideData(
            platform = Platform.UBER,
            valor = valor,
            categoria = category,
            distanciaViagem = tripDist,
            distanciaAteEmbarque = pickupDist,
            tempoViagem = tripTime,
            tempoAteEmbarque = pickupTime,
            notaPassageiro = rating,
            corridasPassageiro = ratingCount,
            signature = signature,
            rawOcrText = blocksSummary,
            partidaEndereco = finalStart,
            destinoEndereco = finalEnd,
            numParadas = stops
        )
    }
    
    /**
     * 🔎 FILTRO DE ESTRUTURA — Isola apenas o card de oferta do OCR completo.
     * Encontra o primeiro valor monetário, define o início do card,
     * e pega até o botão "Aceitar"/"Selecionar".
     * Ignora tudo do mapa abaixo.
     */
    private fun extractCardBlock(lines: List<String>): List<String> {
        // Lista de keywords conhecidas de categoria (cobre Comfort, Black, Moto, etc.)
        val categoryKeywords = listOf("comfort", "black", "uberx", "flash", "moto", "direct", "vip", "teen", "pet", "bag", "priority", "exclusivo")
        val addressKeywords = listOf("parque", "jardim", "hospital", "avenida", "rua")
        
        var startIndex = -1
        for (i in lines.indices) {
            val lower = lines[i].lowercase()
            
            // Fallback 1: Achar o preço R$ (mas não price/km)
            if (lower.contains("r$") && !lower.contains("/km") && lower.contains(Regex("""r\$\s*\d+"""))) {
                startIndex = i - 2
                if (startIndex < 0) startIndex = 0
                break
            }
            // Fallback 2 (Salvamento): Encontrar a categoria pois às vezes o OCR falha no "R$"
            if (categoryKeywords.any { Regex("""\b$it\b""").containsMatchIn(lower) } && addressKeywords.none { lower.contains(it) }) {
                // Linha de categoria sem palavras de endereço
                startIndex = i
                break
            }
        }
        
        // With neither a price line nor a category line, the input comes back unchanged.
        if (startIndex == -1) return lines
        
        // Pega até o botão "Aceitar" ou "Selecionar"
        var endIndex = lines.size
        // Ignora as linhas embaixo (Mapa)
        for (i in startIndex until lines.size) {
            val lower = lines[i].lowercase()
            // The first accept or select line at or after the start closes the block and is
            // included. Without one, the block runs to the last line.
            if (lower.contains("aceitar") || lower.contains("selecionar")) {
                endIndex = i + 1
                break
            }
        }
        
        return lines.subList(startIndex, endIndex)
    }
    
    /**
     * Processa Uber a partir de texto já extraído
     */
    fun processFromText(texts: List<String>): RideData? {
        // The filters run on the raw lines, joined and lowercased, before normalization, and any
        // hit returns null at once. Input lines must not carry region-key prefixes, since a line
        // like "valor: r$ 20" matches the floating-card pattern.
        val fullTextCombined = texts.joinToString(" ").lowercase()
        
        val hasOfferPattern = RideStateDetector.hasOfferButtonOrPattern(fullTextCombined, Platform.UBER)
        if (ABSOLUTE_SCREENSHOT_EXCLUSIONS.any { fullTextCombined.contains(it) } && !hasOfferPattern) {
            Log.d(TAG, "❌ [TEXT] Texto contém exclusão absoluta (mapa ou administrativa) e sem botão de oferta. Descartando.")
            return null
        }

        // Filtra o próprio app (GarteRex / CGMP)
        if (fullTextCombined.contains("garterex") || fullTextCombined.contains("cgmp")) {
            Log.d(TAG, "❌ [TEXT] GarteRex/CGMP detectado no texto. Descartando.")
            return null
        }

        // 🚫 Filtro contra ruído do FloatingCard nativo
        if (fullTextCombined.contains("r\\$/\\s*(?:hora|min)|valor:\\s*r\\$".toRegex(RegexOption.IGNORE_CASE))) {
            Log.d(TAG, "❌ [TEXT] Ruído do nosso próprio FloatingCard detectado. Descartando.")
            return null
        }
        
        // 🧹 NORMALIZAÇÃO + EXTRAÇÃO DE CARD
        // 1. Normalização OCR
        val normalizedLines = texts.map { OCRTextNormalizer.normalize(it) }
            .filter { it.isNotEmpty() }
        
        // 2. Isola APENAS o card de oferta e ignora o mapa
        val cardBlock = extractCardBlock(normalizedLines)

        // 3. Remove linhas que são apenas um multiplicador de região ou que contêm
        //    um multiplicador sem "R$" (ex: "Solicitar • 1x - 2.50x").
        val cleanLines = cardBlock.filter { line ->
            val trimmed = line.trim()
            !SURGE_MULTIPLIER_REGEX.matches(trimmed)
                    && !(SURGE_MULTIPLIER_REGEX.containsMatchIn(line) && !line.contains("R$", ignoreCase = true))
        }
        // Example of the line filter above: "1.5x" alone and "Solicitar • 1x - 2.50x" are dropped,
        // while "R$ 19,60 • 1.2x" is kept because it contains "R$". fullText is the surviving card
        // lines joined with spaces, and it also becomes rawOcrText.
        val fullText = cleanLines.joinToString(" ")
        
        // The first price-bearing line wins. Lines containing "+" or "/km" are never considered,
        // so a bonus "+R$ 4,00" above the fare is passed over.
        val price = extractPriceFromList(cleanLines)
        // Zero means no price was found at all. A price below 5.0 also yields null.
        if (price <= 0) return null
        // Exclui valores abaixo de R$5
        if (price < MIN_VALID_RIDE_VALUE) {
            Log.d(TAG, "❌ [FILTER] Valor R\$$price abaixo do mínimo (R\$$MIN_VALID_RIDE_VALUE). Ignorando.")
            return null
        }
        
        // The category is searched in the whole card text. Metrics, rating and addresses use the
        // cleaned lines, so each row stays intact.
        val category = detectCategory(fullText)
        val allMetrics = extractAllMetrics(cleanLines, fullText)
        val (rating, ratingCount) = extractRatingFromList(cleanLines)
        val (start, end) = extractAddresses(cleanLines)
        
        val pickupDist = allMetrics.pickupDistance
        val tripDist = allMetrics.tripDistance
        val pickupTime = allMetrics.pickupTime
        val tripTime = allMetrics.tripTime
        
        val stops = countStopsFromText(cleanLines, fullText)
        val signature = generateSignature(price, category, allMetrics.tripDistance)
        
        return RideData(
            platform = Platform.UBER,
            valor = price,
            categoria = category,
            distanciaViagem = tripDist,
            distanciaAteEmbarque = pickupDist,
            tempoViagem = tripTime,
            tempoAteEmbarque = pickupTime,
            notaPassageiro = rating,
            corridasPassageiro = ratingCount,
            signature = signature,
            rawOcrText = fullText,
            partidaEndereco = start,
            destinoEndereco = end,
            numParadas = stops
        )
    }

    
    /**
     * Extrai os endereços de partida e destino
     */
    fun extractAddresses(texts: List<String>): Pair<String, String> {
        // Addresses are taken from the lines that follow each time-and-distance row. Example: ["4
        // min (1.2 km)", "Rua A, 10", "15 min (6.0 km)", "Av. B, 200", "Aceitar"] gives block1
        // ["Rua A, 10"] and block2 ["Av. B, 200"] once "Aceitar" is removed. That makes the pickup
        // "Rua A, 10" and the destination "Av. B, 200".
        val addressBlock = texts.map { it.trim() }.filter { it.isNotEmpty() }
        
        // Linhas com tempo seguido de distância, que antecedem os endereços
        // Ex: 11 min (4.6 km), 1 h 15 min (8.8 km), 12 min 3.2km
        val tripMetricRegex = Regex("""(?:(?:\d+\s*(?:h|hora|horas)\b(?:\s*e)?\s*)?\d+\s*(?:min|minuto|minutos|m)\b|\d+\s*(?:h|hora|horas)\b).*?(?:\(|\s|^)(\d+(?:[.,]\d+)?)\s*km\b""", RegexOption.IGNORE_CASE)
        
        // Only the first two matching indices are used. A later metric row lands inside block2 and
        // is then dropped by isBlacklistedAddress, because "min" and "hora" are blacklisted as
        // whole words.
        val addressIndices = addressBlock.indices.filter { idx ->
            tripMetricRegex.containsMatchIn(addressBlock[idx])
        }
        
        var pickup = ""
        var destination = ""
        
        // Palavras que pertencem ao rodapé do cartão e devem ser descartadas dos endereços
        val excludedWords = listOf("selecionar", "aceitar", "recusar", "várias paradas", "varias paradas", "viagem longa", "verificado", "+r$", "r$", "★", "⭐", "compartilhar", "ajuda", "detalhes", "consultar", "interromper", "encontro com", "exclusivo", "em direção ao seu destino", "em direcao")
        // excludedWords drop a line on a substring match anywhere, so any line with "r$" or a star
        // goes even if it also holds a street.
        val streetKeywords = listOf("rua", "r.", "avenida", "av.", "alameda", "al.", "rodovia", "rod.", "praça", "praca", "travessa", "trav.", "marginal", "viaduto", "estrada")
        // Built from streetKeywords with each entry escaped, so "r." means a literal r followed by
        // a dot. The anchor makes the regex test only the start of the line, ignoring case.
        val streetPrefixRegex = Regex("""^(?:${streetKeywords.joinToString("|") { Regex.escape(it) }})""", RegexOption.IGNORE_CASE)

        // True for lines that open like a street. The "av" test accepts any line beginning with
        // those two letters.
        fun startsLikeStreet(line: String): Boolean {
            val lower = line.lowercase()
            return line.contains(streetPrefixRegex) ||
                    lower.startsWith("r.") || lower.startsWith("rua") || lower.startsWith("av")
        }

        
        // With two or more metric rows, block1 is the lines between the first two rows and block2
        // is everything after the second. Each block is passed through cleanLinesList.
        if (addressIndices.size >= 2) {
            val idx1 = addressIndices[0]
            val idx2 = addressIndices[1]
            if (idx1 < idx2) {
                val block1 = cleanLinesList(excludedWords, addressBlock.subList(idx1 + 1, idx2))
                val block2 = cleanLinesList(excludedWords, addressBlock.subList(idx2 + 1, addressBlock.size))
                
                // A block counts as an address when any one of its lines has a comma or a street
                // prefix, passes isLikelyAddressOrLocation, or contains one of the listed city or
                // state tokens.
                fun isValidAddressBlock(block: List<String>): Boolean {
                    return block.any { 
                        it.contains(",") || 
                        it.contains(streetPrefixRegex) ||
                        isLikelyAddressOrLocation(it) ||
                        // Cidades brasileiras principais frequentes após OCR sem vírgulas
                        it.contains(Regex("""\b(são paulo|sp|rj|mg|brasil)\b""", RegexOption.IGNORE_CASE))
                    } 
                }

                val b1Val = isValidAddressBlock(block1)
                val b2Val = isValidAddressBlock(block2)
                
                // When both blocks are valid, each is joined with " - ", so a two-line pickup of
                // "Rua A, 10" and "Centro" becomes "Rua A, 10 - Centro".
                if (b1Val && b2Val) {
                    pickup = block1.joinToString(" - ")
                    destination = block2.joinToString(" - ")
                } else if (!b1Val && b2Val) {
                    // Bloco 1 inválido: tenta dividir o bloco 2 em partida e destino
                    val splitIdx = block2.indices.filter { i -> 
                        i > 0 && startsLikeStreet(block2[i]) 
                    }
                    // When block1 is unusable, block2 is split at its first street-like line after
                    // the first line. Without one it is halved: three lines give one pickup line
                    // and two destination lines, since mid = 3 / 2 = 1. A single line becomes the
                    // destination only.
                    if (splitIdx.isNotEmpty()) {
                        val secSplit = splitIdx[0]
                        pickup = block2.subList(0, secSplit).joinToString(" - ")
                        destination = block2.subList(secSplit, block2.size).joinToString(" - ")
                    } else if (block2.size >= 2) {
                        val mid = block2.size / 2
                        pickup = block2.subList(0, mid).joinToString(" - ")
                        destination = block2.subList(mid, block2.size).joinToString(" - ")
                    } else {
                        destination = block2.getOrNull(0) ?: ""
                    }
                } else if (b1Val) {
                    // When only block1 looks like an address, it becomes the destination and the
                    // pickup stays empty, later the placeholder. When neither block qualifies,
                    // both sides end as the placeholder.
                    destination = block1.joinToString(" - ")
                }
            }
        } else if (addressIndices.size == 1) {
            // With a single metric row, everything after it is split the same way as block2 above.
            // Two or more lines are split at a street-like line or halved; one line becomes the
            // destination.
            val idx1 = addressIndices[0]
            val block = cleanLinesList(excludedWords, addressBlock.subList(idx1 + 1, addressBlock.size))
            if (block.size >= 2) {
                val splitIdx = block.indices.filter { i -> 
                    i > 0 && startsLikeStreet(block[i]) 
                }
                if (splitIdx.isNotEmpty()) {
                    val secSplit = splitIdx[0]
                    pickup = block.subList(0, secSplit).joinToString(" - ")
                    destination = block.subList(secSplit, block.size).joinToString(" - ")
                } else {
                    val mid = block.size / 2
                    pickup = block.subList(0, mid).joinToString(" - ")
                    destination = block.subList(mid, block.size).joinToString(" - ")
                }
            } else if (block.size == 1) {
                destination = block[0]
            }
        }
        
        // Empty sides get the "Não identificado" placeholder. cleanAddress keeps that text as it
        // is, since it is longer than three characters and hits no blacklist entry.
        if (pickup.isEmpty()) pickup = "Não identificado"
        if (destination.isEmpty()) destination = "Não identificado"
        
        return Pair(cleanAddress(pickup), cleanAddress(destination))
    }

    /**
     * Helper que remove linhas contendo palavras de exclusão e blacklisted
     */
    private fun cleanLinesList(excluded: List<String>, lines: List<String>): List<String> {
        // A line survives only if it is non-empty, longer than two characters, contains none of
        // the excluded words as a substring of its lowercase form, and is not blacklisted.
        // Survivors keep their order and are returned trimmed.
        return lines.filter { line ->
            val l = line.lowercase().trim()
            l.isNotEmpty() && 
            excluded.none { word -> l.contains(word) } &&
            !isBlacklistedAddress(line) &&
            line.length > 2
        }.map { it.trim() }
    }

    /**
     * Remove caracteres lixo comuns, como parênteses soltos, slashes e pontos no começo/fim.
     */
    private fun cleanAddress(address: String): String {
        var clean = address.replace('\u00A0', ' ').trim()
        
        // Remove bordas de lixo visual (aspas, chaves soltas, barras, etc)
        clean = clean.replace(Regex("""^(?:[\(\[\{\)\]\}/\\|\s\-·•↑↓,]|(?<!\p{L})I+(?!\p{L}))+"""), "").trim()
        clean = clean.replace(Regex("""(?:[\(\[\{\)\]\}/\\|\s\-·•↑↓,]|(?<!\p{L})I+(?!\p{L}))+$"""), "")
        clean = clean.trim()
        
        // A blacklisted result returns "" rather than the placeholder, so callers test for both
        // values.
        if (isBlacklistedAddress(clean)) return ""
        if (clean.isEmpty()) return "Não identificado"
        return clean
    }

    /**
     * Verifica se o texto é certamente ruído da UI nativa (botões, status, nomes de categorias)
     */
    fun isBlacklistedAddress(text: String): Boolean {
        // Lowercased and trimmed first; anything of three characters or fewer counts as noise.
        val t = text.lowercase().trim()
        if (t.length <= 3) return true
        
        // Check for prices or ratings that fell through
        if (t.contains("r$") || t.contains("$")) return true
        // Any dollar sign marks the line as price text. So does any score-like number with two
        // decimals, such as "4,95" or "4.95 (120)", which marks it as rating text.
        if (Regex("""\b[1-5][.,]\d{2}(?:\s*\(?\d+\)?)?\b""").containsMatchIn(t)) return true
        
        // Button labels, category names, shift and earnings dashboard terms and time words all
        // reject a line.
        val blacklist = listOf(
            "aceitar", "recusar", "radar", "selecionar", "comfort", "black", "moto", "flash", "garterex", "cgmp",
            "solicitações", "solicitacoes", "preferências", "preferencias", "viagem", "corrida",
            "minutos", "min", "hora", "distância", "distancia", "passageiro",
            "desconto", "valores gastos", "valor líquido", "valor liquido", "valor bruto",
            "faturamento", "ticket médio", "ticket medio", "t. médio", "t. medio",
            "lucro", "saldo", "desempenho", "tempo de trabalho", "registro de", "registros",
            "ultimos 7 dias", "últimos 7 dias", "iniciar turno", "finalizar turno",
            "pausar turno", "histórico", "historico", "configurações", "configuracoes",
            "metas", "ganhos", "particular",
            "priority", "prioridade", "exclusivo", "exclusive", "priority exclusivo",
            "verificado", "verified", "vip",
            "bag", "pet", "teen", "adolescente", "entregas", "envios",
            "direct", "green", "business", "elite"
        )
        // Words of five letters or fewer ("min", "hora", "pet") match only as whole words, so "rua
        // minas gerais" stays. Longer ones match anywhere in the line.
        if (blacklist.any { if (it.length > 5) t.contains(it) else Regex("""(?<!\p{L})${Regex.escape(it)}(?!\p{L})""").containsMatchIn(t) }) return true
        // "partida" and "destino" are rejected only as the whole line; an address containing
        // either word passes this last test.
        return t == "partida" || t == "destino"
    }

    /**
     * Verifica se o texto se parece efetivamente com um endereço válido (Rua, Bairro, Cidade, Número)
     */
    fun isLikelyAddressOrLocation(text: String): Boolean {
        // Blacklisted text is never an address. Past that, dates, weekdays and time ranges are
        // rejected before any positive test runs.
        if (isBlacklistedAddress(text)) return false
        
        val t = text.lowercase()
        
        // Exclusão estrita de datas e dias da semana que o OCR lê perto do endereço
        if (t.contains("segunda") || t.contains("terça") || t.contains("terca") || 
            t.contains("quarta") || t.contains("quinta") || t.contains("sexta") || 
            t.contains("sábado") || t.contains("sabado") || t.contains("domingo") || 
            t.contains("janeiro") || t.contains("fevereiro") || t.contains("março") || t.contains("marco") || 
            t.contains("abril") || t.contains("maio") || t.contains("junho") || 
            t.contains("jun") || t.contains("julho") || t.contains("jul") || t.contains("agosto") || 
            t.contains("setembro") || t.contains("outubro") || t.contains("novembro") || t.contains("dezembro")) {
            return false
        }

        // Exclusão de faixas de horário - Ex: "17:00 - 22:00"
        if (Regex("""\b\d{1,2}:\d{2}\s*-\s*\d{1,2}:\d{2}\b""").containsMatchIn(t)) return false
        
        // A keyword counts only at the very start of the lowercase text or right after a space, so
        // "jardim" matches in "Rua X Jardim Y". Entries ending in a space, such as "av ", also
        // need a space after them.
        val streetKeywords = listOf(
            "rua", "r.", "r ", "avenida", "av.", "av ", "alameda", "al.", "al ", 
            "rodovia", "rod.", "rod ", "praça", "praca", "pça.", "pça ", "travessa", "trav.", "tv.", "tv ",
            "marginal", "viaduto", "vd.", "estrada", "est.", "largo", "lg.", "beco", "caminho",
            "chácara", "chacara", "condomínio", "condominio", "parque", "pq.", "passagem", "psg.",
            "setor", "srt.", "trevo", "túnel", "tunel", "acesso", "estação", "estacao", "terminal",
            "aeroporto", "hospital", "hotel", "shopping", "metro", "metrô", "cond.",
            "residencia", "residência", "recanto", "residencial", "sítio", "sitio", "fazenda",
            "jardim", "centro", "bairro", "zona", "vila", "distrito"
        )
        val hasStreetKeyword = streetKeywords.any { t.startsWith(it) || t.contains(" $it") }
        
        // A CEP is five digits and then three more, with an optional hyphen, e.g. "01310-100" or
        // "01310100".
        val hasCEP = Regex("""\b\d{5}-?\d{3}\b""").containsMatchIn(text)
        // Runs on the original text, so the state code must be uppercase: "Centro - SP" matches,
        // "centro - sp" does not.
        val hasCityState = Regex("""\s*-\s*[A-Z]{2}\b""").containsMatchIn(text) // - SP / - RJ
        // Padrões de número: ", 123" OU número com traço (bairro/estado)
        val hasAddressNumber = Regex(""",\s*\d+""").containsMatchIn(text) || 
                                Regex("""\b\d+\s*-\s*""").containsMatchIn(text)
        
        // Any single signal is enough; "Av. Paulista, 1000" passes both by keyword and by number.
        return hasStreetKeyword || hasCEP || hasCityState || hasAddressNumber
    }
    
    /**
     * Uses the first PRICE_REGEX hit only. No match gives 0.0, which callers read as no price.
     */
    private fun extractPrice(text: String): Double {
        val match = PRICE_REGEX.find(text) ?: return 0.0
        return parseDoublePrice(match.groupValues[1])
    }
    
    private fun extractPriceFromList(texts: List<String>): Double {
        for (text in texts) {
            val line = text.trim()
            
            // Pula a linha se houver "+" (promoção)
            if (line.contains("+")) continue
            
            // Ignora valores por km
            if (line.contains("/km", true)) continue
            
            // The regex also refuses amounts preceded by "+", but the line-level "+" skip above
            // drops the whole line first, including any fare printed beside a bonus.
            val match = PRICE_REGEX.find(line)
            if (match != null) {
                // O primeiro valor positivo é o valor da corrida
                val value = parseDoublePrice(match.groupValues[1])
                // A parsed zero, such as "R$ 0,00", does not stop the scan; the next line is
                // tried.
                if (value > 0) return value
            }
        }
        return 0.0
    }
    
    /**
     * Strips everything but digits, commas and dots, then decides which separator is decimal. Both
     * present means dots are thousands ("1.234,56" → 1234.56). A comma alone is decimal ("19,60" →
     * 19.6), and a dot alone is kept ("19.60" → 19.6).
     */
    private fun parseDoublePrice(raw: String): Double {
        return try {
            val clean = raw.replace(Regex("[^0-9.,]"), "")
            val hasComma = clean.contains(",")
            val hasDot = clean.contains(".")
            
            val isPrecise = hasComma || hasDot
            
            val numeric = when {
                clean.contains(",") && clean.contains(".") -> clean.replace(".", "").replace(",", ".")
                clean.contains(",") -> clean.replace(",", ".")
                else -> clean
            }
            
            // Unparseable text gives 0.0. Example of the rule below: "1960" has no separator and
            // four digits, so it becomes 19.6, while "196" stays 196.0.
            var valueDouble = numeric.toDoubleOrNull() ?: 0.0
            
            // 🔍 INTELIGÊNCIA UBER: Se não tem vírgula/ponto, provavelmente 1960 = 19.60 (três dígitos são reais inteiros)
            if (!isPrecise && clean.length >= 4) {
                valueDouble /= 100.0
            }
            
            valueDouble
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Falha ao parsear preço: $raw")
            0.0
        }
    }
    
    /**
     * Before matching, "motorista" becomes "condutor", and "automotor", "remoto" and "promoto" are
     * deleted, so none of them can supply a "moto" match.
     */
    private fun detectCategory(text: String): String {
        // Normalização para evitar falsos positivos "Moto" em "moTOrista"
        val normalized = text.lowercase()
            .replace("motorista", "condutor") // Esconde motorista
            .replace("automotor", "")
            .replace("remoto", "")
            .replace("promoto", "")
        
        // Keys longer than five characters match as substrings, like "uber black bag" or
        // "comfort"; shorter ones such as "black", "moto" or "uberx" need word boundaries. The
        // first hit in map order wins: "Uber Black Bag" returns "Black Bag", and no hit returns
        // "".
        for ((key, value) in UBER_CATEGORIES) {
            // Se a palavra-chave for curta (ex: "moto"), exige limites de palavra \b
            // Senão (ex: "uber black") pode inferir via contains
            val match = if (key.length > 5 && key != "moto" && key != "flash" && key != "bag" && key != "pet" && key != "teen" && key != "vip") {
                normalized.contains(key)
            } else {
                Regex("""\b${Regex.escape(key)}\b""", RegexOption.IGNORE_CASE).containsMatchIn(normalized)
            }

            if (match) {
                return value
            }
        }
        return ""
    }
    
    /**
     * 🧠 Contagem de paradas Uber
     */
    private fun countStopsFromText(texts: List<String>, fullText: String): Int {
        // 1. Regex explícito (Ex: "2 paradas")
        val stopPattern = Regex("""(\d+)\s*parada""", RegexOption.IGNORE_CASE)
        // An explicit count comes first: "2 paradas" returns 2 and "1 parada" returns 1; an
        // unparseable number returns 0.
        val matchExplicit = stopPattern.find(fullText)
        if (matchExplicit != null) {
            return matchExplicit.groupValues[1].toIntOrNull() ?: 0
        }
        
        // 2. Se contiver o termo padrão exclusivo do Uber
        val hasSeveralStops = fullText.lowercase().contains("várias paradas") || fullText.lowercase().contains("varias paradas")
        // The generic "várias paradas" label carries no number, so it is counted as 2.
        if (hasSeveralStops) return 2
        
        // 3. Fallback: Contar quantos blocos de tempo e distância existem
        val tripRegex = Regex("""(?:(?:\d+\s*(?:h|hora|horas)\s*(?:e\s*)?)?\d+\s*(?:min|minuto|minutos)\s*.*?)?\(?\d+[.,]?\d*\s*km\)?""", RegexOption.IGNORE_CASE)
        // Otherwise every km value, with any time before it, counts as one block, and the first
        // two blocks are pickup and trip. Four blocks give 2 stops; two or fewer give 0.
        val matchesCount = tripRegex.findAll(fullText).toList().size
        if (matchesCount > 2) return matchesCount - 2 // Desconta os blocos de embarque e de viagem
        
        return 0
    }
    
    
    /**
     * Extrai distância total (Soma das duas primeiras distâncias encontradas no texto)
     */
    private fun extractDistance(text: String): Double {
        // Sums at most the first two km values, so "2,5 km ... 10 km" gives 12.5. A value that
        // fails to parse adds 0.
        var total = 0.0
        // Pega no máximo os primeiros 2 KMs encontrados (geralmente Pickup e Viagem)
        val matches = DISTANCE_REGEX.findAll(text).take(2).toList()
        for (match in matches) {
            total += match.groupValues[1].replace(",", ".").toDoubleOrNull() ?: 0.0
        }
        return total
    }
    
    /**
     * Tries three patterns in turn and returns on the first in-range hit. Hours plus minutes: "1 h
     * 15 min" → 75, hours 0..48, minutes 0..59. Whole hours: "2 horas" → 120, 1..48. Minutes: "12
     * minutos" → 12, 1..600. Nothing gives 0. An out-of-range hit falls through, so "1 h 75 min"
     * yields 60 from the hour-only pattern.
     */
    private fun extractTimeFromText(text: String): Int {
        // PADRÃO 1 (Completo): "1 h 15 min", "1 hora e 15 min", "1h15min"
        val hrMinRegex = Regex("""(\d+)\s*(?:h|hora|horas)\b(?:\s*e)?\s*(\d+)\s*(?:min|minuto|minutos|m)\b""", RegexOption.IGNORE_CASE)
        val hrMinMatch = hrMinRegex.find(text)
        if (hrMinMatch != null) {
            val h = hrMinMatch.groupValues[1].toIntOrNull() ?: 0
            val m = hrMinMatch.groupValues[2].toIntOrNull() ?: 0
            if (h in 0..48 && m in 0..59) {
                return (h * 60) + m
            }
        }
        
        // PADRÃO 2 (Redondo): "1 h", "2 horas"
        val hrOnlyRegex = Regex("""(\d+)\s*(?:h|hora|horas)\b""", RegexOption.IGNORE_CASE)
        val hrOnlyMatch = hrOnlyRegex.find(text)
        if (hrOnlyMatch != null) {
            val h = hrOnlyMatch.groupValues[1].toIntOrNull() ?: 0
            if (h in 1..48) return h * 60
        }
        
        // PADRÃO 3 (Min Simples): "15 min", "12 minutos"
        val minOnlyRegex = Regex("""(\d+)\s*(?:min|minuto|minutos)\b""", RegexOption.IGNORE_CASE)
        val minOnlyMatch = minOnlyRegex.find(text)
        if (minOnlyMatch != null) {
            val m = minOnlyMatch.groupValues[1].toIntOrNull() ?: 0
            if (m in 1..600) return m
        }
        
        return 0
    }
    
    /**
     * Region-level name for extractTimeFromText, used for the tempo_viagem region.
     */
    private fun extractTime(text: String): Int = extractTimeFromText(text)
    
    /**
     * Any "R$" or "$" in the region text means it holds a price, so (0.0, 0) is returned.
     */
    private fun extractRating(text: String): Pair<Double, Int> {
        // Se houver "R$" no texto da mini-região de nota, é o preço, não a nota
        val isPrice = text.trim().contains("R$", true) || text.trim().contains("$")
        
        var rating = 0.0
        var count = 0
        
        // Pula a linha se houver "R$" e não for um padrão de nota
        if (!isPrice) {
            val match = RATING_REGEX.find(text.trim())
            if (match != null) {
                val rStr = match.groupValues[1].replace(",", ".")
                val r = rStr.toDoubleOrNull() ?: 0.0
                // The count needs the parentheses right after the score: "★ 4,95 (120)" gives
                // (4.95, 120), and "★ 4,95" gives (4.95, 0).
                if (match.groups.size > 2 && match.groupValues[2].isNotEmpty()) {
                    count = match.groupValues[2].toIntOrNull() ?: 0
                }
                // Aceita apenas nota média de 1.0 a 5.0
                if (r in 1.0..5.0) rating = r
            }
        }
        
        // A score like "5,50" fits the pattern but fails the 1.0..5.0 check, so the rating stays
        // 0.0 while a parsed count is still returned.
        return Pair(rating, count)
    }
    
    /**
     * Two passes. The first wants a star, an asterisk or the letter t before the score and skips
     * price and per-km lines; the first in-range hit wins.
     */
    private fun extractRatingFromList(texts: List<String>): Pair<Double, Int> {
        // PRIMEIRA VARREDURA: Nota textual explícita
        for (text in texts) {
            val line = text.trim()
            
            // Pula preço categórico e valores por km
            if (line.contains("R$", true) || line.contains("$") || line.contains("/km", true)) continue
            
            val match = Regex("""(?:★|⭐|\*|t)\s*([1-5][.,]\d{1,2})\s*(?:\((\d+)\))?""").find(line)
            if (match != null) {
                val rStr = match.groupValues[1].replace(",", ".")
                val r = rStr.toDoubleOrNull() ?: 0.0
                var count = 0
                if (match.groups.size > 2 && match.groupValues[2].isNotEmpty()) {
                    count = match.groupValues[2].toIntOrNull() ?: 0
                }
                
                if (r in 1.0..5.0) {
                    return Pair(r, count)
                }
            }
        }
        
        // SEGUNDA VARREDURA: Captura de nota por formato "X.X" ou "X,X"
        for (text in texts) {
            val line = text.trim()
            // Regex mais restrito para evitar capturar preços soltos (ex: "19,60")
            if (line.contains("R$", true) || line.contains("$") || line.contains("km", true) || line.contains("min", true) || line.contains("/km", true)) continue
            
            // The second pass takes a bare number from 3 to 5.99 on lines with no price, km or min
            // text, e.g. "4,87" gives (4.87, 0). "5,20" matches but fails the 1.0..5.0 check, so
            // the search goes on.
            val match = Regex("""\b([3-5][.,]\d{1,2})\s*(?:\((\d+)\))?\b""").find(line)
            if (match != null) {
                val rStr = match.groupValues[1].replace(",", ".")
                val r = rStr.toDoubleOrNull() ?: 0.0
                val count = if (match.groups.size > 2 && match.groupValues[2].isNotEmpty()) (match.groupValues[2].toIntOrNull() ?: 0) else 0
                
                if (r in 1.0..5.0) return Pair(r, count)
            }
        }
        
        // Returns (0.0, 0) when neither pass finds a score.
        return Pair(0.0, 0)
    }
    
    /**
     * MECANISMO DE FALLBACK OCR — Se o template falhar,
     * roda OCR manual na área inferior do card
     * Captura os 60 % inferiores para modais que crescem
     */
    private fun ocrFallbackBottom(bitmap: Bitmap): Double {
        return try {
            val topY = (bitmap.height * 0.6).toInt()
            val fallbackRect = RectF(0f, (bitmap.height - topY).toFloat(), bitmap.width.toFloat(), bitmap.height.toFloat())
            
            val text = ocrProcessor.processRegionSync(bitmap, fallbackRect, "uber_bottom_crop")
            
            extractPrice(text)
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ OCR fallback bottom falhou: ${e.message}")
            0.0
        }
    }
    
    /**
     * FALLBACK COMPLETO — Se as regiões não possuem o preço,
     * executa OCR nos 60 % inferiores da tela.
     *
     * @param bitmap Screenshot
     * @return RideData ou null se não encontrar nem no bottom
     */
    private fun processOcrFallbackBottom(bitmap: Bitmap): RideData? {
        // The crop keeps the lower 60 % of the screen. For a height of 2400, topY is 1440 and the
        // rectangle spans y 960 to 2400 across the full width.
        return try {
            // Captura os 60 % inferiores para modais que crescem
            val topY = (bitmap.height * 0.6).toInt()
            val fallbackRect = RectF(0f, (bitmap.height - topY).toFloat(), bitmap.width.toFloat(), bitmap.height.toFloat())
            val text = ocrProcessor.processRegionSync(bitmap, fallbackRect, "uber_bottom_crop")
            
            // A blank crop returns null. Otherwise its lines go through processFromText, so every
            // filter there applies; an exception during OCR or parsing also ends in null.
            if (text.isBlank()) return null
            
            val lines = text.split("\n").map { OCRTextNormalizer.normalize(it) }.filter { it.isNotEmpty() }
            processFromText(lines)
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ OCR fallback bottom completo falhou: ${e.message}")
            null
        }
    }

    /**
     * One time-and-distance row, built only when both values are positive.
     */
    private data class TripMetrics(val timeMin: Int, val distanceKm: Double)

    /**
     * Example: "11 min (4.6 km)" gives TripMetrics(11, 4.6). A row missing either the time or the
     * km returns null.
     */
    private fun extractTripMetricsFromLine(line: String): TripMetrics? {
        val timeMin = extractTimeFromText(line)
        val distMatch = DISTANCE_REGEX.find(line)
        if (distMatch != null) {
            val distanceKm = distMatch.groupValues[1].replace(",", ".").toDoubleOrNull() ?: 0.0
            if (timeMin > 0 && distanceKm > 0.0) {
                return TripMetrics(timeMin, distanceKm)
            }
        }
        return null
    }

    /**
     * Result of extractAllMetrics; any field it could not fill stays zero.
     */
    private data class ExtractedMetrics(
        val tripDistance: Double,
        val pickupDistance: Double,
        val tripTime: Int,
        val pickupTime: Int
    )

    /**
     * Rows holding both a time and a km value are collected in order, from the lines or, if no
     * line has both, from time-to-km spans in the joined text. With two or more rows, the first is
     * pickup and the second the trip. A single row is pickup when the text mentions "embarque",
     * "deslocamento" or "até o passageiro"; otherwise it is the trip.
     */
    private fun extractAllMetrics(texts: List<String>, fullText: String): ExtractedMetrics {
        // 1. Limpar o texto para evitar confundir Nota com Distância/Tempo
        // Ex: "(106)", "★ 4,96", "R$ 25,30/km"
        val ratingPattern = Regex("""(?:★|\*|⭐|t)\s*[1-5][.,]\d{1,2}\b|\b[1-5][.,]\d{1,2}\s*(?:\(\d+\))?""", RegexOption.IGNORE_CASE)
        val bracketPattern = Regex("""\(\d{3,}\)""") // (106) etc
        val pricePattern = Regex("""R\$\s*\d+(?:[.,]\d+)?(?:\s*/\s*km)?""", RegexOption.IGNORE_CASE)
        
        // 2. PRIMEIRO: Tentar pelas linhas isoladas - Melhor método preservando agrupamento intacto
        val lineExtracted = texts.mapNotNull { extractTripMetricsFromLine(it) }.toMutableList()
        if (lineExtracted.isEmpty()) {
            // Sem métricas por linha: procura blocos de tempo + distância no texto completo
            val tripMetricRegex = Regex("""(?:(?:\d+\s*(?:h|hora|horas)\b(?:\s*e)?\s*)?\d+\s*(?:min|minuto|minutos|m)\b|\d+\s*(?:h|hora|horas)\b).*?(?:\(|\s|^)(\d+(?:[.,]\d+)?)\s*km\b""", RegexOption.IGNORE_CASE)
            for (match in tripMetricRegex.findAll(fullText).toList()) {
                extractTripMetricsFromLine(match.value)?.let { lineExtracted.add(it) }
            }
        }
        var pickupDist = 0.0
        var tripDist = 0.0
        var pickupTime = 0
        var tripTime = 0
        
        if (lineExtracted.size >= 2) {
            pickupTime = lineExtracted[0].timeMin
            pickupDist = lineExtracted[0].distanceKm
            tripTime = lineExtracted[1].timeMin
            tripDist = lineExtracted[1].distanceKm
        } else if (lineExtracted.size == 1) {
            val m = lineExtracted[0]
            if (fullText.lowercase().contains("embarque") || fullText.lowercase().contains("deslocamento") || fullText.lowercase().contains("até o passageiro")) {
                pickupTime = m.timeMin
                pickupDist = m.distanceKm
            } else {
                tripTime = m.timeMin
                tripDist = m.distanceKm
            }
        }
        
        // 3. SEGUNDO: Se falhou, fallback pelo Texto Global
        if (tripTime == 0 || tripDist == 0.0) {
            // Retirar notas, números entre parênteses e preços
            val sanitizedText = fullText
                .replace(ratingPattern, "")
                .replace(bracketPattern, "")
                .replace(pricePattern, "")
            
            // Fallback for when trip time or distance is still zero. Ratings, parenthesized
            // numbers of three or more digits and prices are removed first; then times and
            // distances are listed separately.
            val times = mutableListOf<Int>()
            val hrMinRegex = Regex("""(\d+)\s*(?:h|hora|horas)\b(?:\s*e)?\s*(\d+)\s*(?:min|minuto|minutos|m)\b""", RegexOption.IGNORE_CASE)
            hrMinRegex.findAll(sanitizedText).toList().forEach { tMatch ->
                val hrs = tMatch.groupValues[1].toIntOrNull() ?: 0
                val min = tMatch.groupValues[2].toIntOrNull() ?: 0
                times.add((hrs * 60) + min)
            }
            
            // Hour-plus-minute spans take priority. Only when there are none are single values
            // read, with hours multiplied by 60 and results kept in 1..2880, e.g. "2 h" gives 120.
            if (times.isEmpty()) {
                val rawTimesRegex = Regex("""(\d+)\s*(minutos?|min|h|hora)\b""", RegexOption.IGNORE_CASE)
                val rawTimeMatches = rawTimesRegex.findAll(sanitizedText).toList()
                for (tMatch in rawTimeMatches) {
                    var valInt = tMatch.groupValues[1].toIntOrNull() ?: continue
                    val unit = tMatch.groupValues[2].lowercase()
                    if (unit.startsWith("h")) valInt *= 60
                    if (valInt in 1..2880) times.add(valInt)
                }
            }
            
            // Distances outside 0..2000 km are dropped.
            val allDists = DISTANCE_REGEX.findAll(sanitizedText)
                .mapNotNull { it.groupValues[1].replace(",", ".").toDoubleOrNull() }
                .filter { it in 0.0..2000.0 }
                .toList()
            
            // The lists are applied only when no row was found at all; after a single row, the
            // unfilled side stays zero. Example: text with "0,8 km" and "12 km" but no times gives
            // pickupDist 0.8 and tripDist 12.0, with both times zero.
            if (lineExtracted.isEmpty()) {
                if (times.size >= 2) {
                    pickupTime = times[0]
                    tripTime = times[1]
                } else if (times.size == 1) {
                    tripTime = times[0]
                }
                
                if (allDists.size >= 2) {
                    pickupDist = allDists[0]
                    tripDist = allDists[1]
                } else if (allDists.size == 1) {
                    tripDist = allDists[0]
                }
            }
        }
        
        return ExtractedMetrics(tripDist, pickupDist, tripTime, pickupTime)
    }
    
    /**
     * Hex form of String.hashCode over the price and category, e.g. 19.6 and "Black" hash
     * "UBER_19.6_Black". The same price and category always give the same signature, and a
     * negative hash prints with a leading minus.
     */
    private fun generateSignature(valor: Double, categoria: String, distancia: Double): String {
        return "UBER_${valor}_${categoria}".hashCode().toString(16)
    }
}
