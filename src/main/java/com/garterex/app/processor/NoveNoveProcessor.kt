/*
 * Turns a ride offer shown on screen into a RideData for Platform.NOVENOVEPOP, from an
 * accessibility node tree, a list of text lines, or a screenshot whose lower part goes through the
 * OCR processor. Each entry point gathers text and reads the fare first. It then rejects the offer
 * on screen noise, surge-only prices, fares under the minimum, zero trip distance, promotional
 * addresses or a high fare for a very short trip. Shared helpers read the category, pickup and
 * trip metrics, passenger rating and ride count, addresses and stop count. A fare-to-distance LRU
 * cache in the companion object is one map for all instances, fed by every entry point, and lets
 * the node path reuse a distance already seen for the same fare.
 */
package com.garterex.app.processor

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import com.garterex.app.model.Platform
import com.garterex.app.model.RideData
import com.garterex.app.ocr.OCRProcessor
import com.garterex.app.utils.OCRTextNormalizer

/**
 * Processador especializado para o 99 Motorista (NoveNove Pop).
 */
class NoveNoveProcessor(private val ocrProcessor: OCRProcessor) {

    /**
     * Holds the patterns, keyword tables and the distance cache; because they live in the
     * companion, every NoveNoveProcessor instance reads and writes the same cache.
     */
    companion object {
        private const val TAG = "GarteRex-99Proc"
        
        // Regex para captura de parâmetros financeiros e geográficos
        private val PRICE_REGEX = Regex("""R\$\s*(\d+(?:[.,]\d{3})*(?:[.,]\d{1,2})?)""", RegexOption.IGNORE_CASE)
        /**
         * Matches a multiplier such as "5,1x" or a range such as "1,2x - 1,8x"; a price field
         * matching it without "R$" makes processFromNodes drop the offer, and the text paths drop
         * such lines.
         */
        private val SURGE_MULTIPLIER_REGEX = Regex("""\b\d+([.,]\d+)?\s*x(?:\s*-\s*\d+([.,]\d+)?\s*x)?\b""", RegexOption.IGNORE_CASE)
        
        // --- PALAVRAS-CHAVE DE EXCLUSÃO DE ENDEREÇOS PROMOCIONAIS ---
        private val PROMOTIONAL_ADDRESS_KEYWORDS = listOf(
            "clique e veja", "nossos postos", "ta no app", "indique motoristas",
            "indique motorista", "motoristas de utilitarios", "motoristas de",
            "veja nossos", "campanha", "cadastre", "ganhe", "bonus",
            "no app.", "postos,", "utilitarios,"
        )

        /**
         * Group 1 is the number before "km" with an optional comma or dot, e.g. "12,5 km" gives
         * "12,5"; callers swap the comma for a dot before parsing.
         */
        private val DISTANCE_REGEX = Regex("""(\d+[.,]?\d*)\s*km""", RegexOption.IGNORE_CASE)
        private val TIME_REGEX = Regex("""(\d+)\s*(min|h|hora)""", RegexOption.IGNORE_CASE)
        // Rating Clássico: ★4.85, ⭐4.85, *4.85, 4.85 (solto) ou ( 4.85 )
        private val RATING_REGEX = Regex("""(?:★|\*|⭐|\s)([1-5][.,]\d{1,2})\s*(?:\((\d+)\))?""")
        
        // Rating: 4,85 •12
        private val NOVENOVE_RATING_REGEX = Regex("""([1-5][.,]\d{1,2})\s*[•·]\s*(\d+)""")

        // REGEX ULTRA SEGURO para Metros: Captura (\d+)m apenas se NÃO tiver . ou , antes do número
        // e se não tiver letras após o 'm'.
        private val METERS_REGEX = Regex("""(?<![.,\d])\b(\d+)\s*m(?![a-zA-Z])""", RegexOption.IGNORE_CASE)

        // Categorias NoveNove Pop
        private val NOVENOVE_CATEGORIES = mapOf(
            "electric pro" to "Electric Pro",
            "99plus" to "Plus",
            "plus" to "Plus",
            "99taxi" to "Taxi",
            "taxi" to "Taxi",
            "99poupe" to "Poupe",
            "poupe" to "Poupe",
            "pop express" to "Pop Express",
            "99pop" to "Pop",
            "pop" to "Pop",
            "negocia" to "Negocia",
            "compartilhado" to "Compartilhado",
            "99entrega moto" to "Entrega Moto",
            "entrega moto" to "Entrega Moto",
            "99moto" to "99Moto",
            "moto" to "99Moto",
            "entrega carro empresas" to "E.Empresas",
            "entrega carro" to "E.Carro"
        )

        // --- FILTRO DE VALOR MÍNIMO (PROMOÇÕES / DESCONTOS) ---
        private const val MIN_VALID_RIDE_VALUE = 5.70

        // --- CACHE DE DISTÂNCIA POR VALOR (LRU, até 50 entradas) ---
        private val distanceCache = object : LinkedHashMap<Double, Double>(20, 0.75f, true) {
            // With access order on (third constructor argument true), every get or put moves that
            // fare to the end, and a put that takes the size past 50 evicts the least recently
            // used fare, so at most 50 entries remain.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Double, Double>?): Boolean {
                return size > 50
            }
        }

        /**
         * Ranks candidate lines by address-like features: digits +10, a hyphen +5, a comma +5, a
         * CEP shape such as "12345-678" +20, a " - XX" capital state suffix +15, plus one point
         * per character up to 30. For "Rua X, 123 - SP" that is 10+5+5+15+15 = 50.
         */
        fun getAddressScore(text: String): Int {
            var score = 0
            if (text.contains(Regex("\\d+"))) score += 10
            if (text.contains("-")) score += 5
            if (text.contains(",")) score += 5
            if (text.contains(Regex("\\b\\d{5}-?\\d{3}\\b"))) score += 20
            if (text.contains(Regex("\\s*-\\s*[A-Z]{2}\\b"))) score += 15
            score += text.length.coerceAtMost(30)
            return score
        }
    }

    /**
     * Learns distances from text such as "R$ 18,50 ... 1,2 km ... 6,3 km": a fare followed by two
     * km values is stored as fare 18.5 mapped to 1.2 + 6.3 = 7.5. A match where any of the three
     * numbers is zero or unparsable is skipped.
     */
    private fun updateCacheFromText(text: String) {
        // The tempered pieces (?:(?!R\$).)*? stop a match from running past another "R$", so the
        // two km values always belong to the fare that opened the match.
        val memoryRegex = Regex("""R\$\s*(\d+(?:[.,]\d{2})?)(?:(?!R\$).)*?(\d+[.,]?\d*)\s*km(?:(?!R\$).)*?(\d+[.,]?\d*)\s*km""", RegexOption.IGNORE_CASE)
        memoryRegex.findAll(text).forEach { match ->
            val price = parseDoublePrice(match.groupValues[1])
            val km1 = match.groupValues[2].replace(",", ".").toDoubleOrNull() ?: 0.0
            val km2 = match.groupValues[3].replace(",", ".").toDoubleOrNull() ?: 0.0
            if (price > 0.0 && km1 > 0.0 && km2 > 0.0) {
                val total = km1 + km2
                distanceCache[price] = total
                Log.d(TAG, "🧠 [CACHE] Memorizou: R$$price -> ${total}km")
            }
        }
    }

    /**
     * Processa os nós da árvore de acessibilidade da 99 Motorista.
     */
    fun processFromNodes(root: AccessibilityNodeInfo): RideData? {
        // Breadth-first walk: nodes are taken from the front and children appended at the back, so
        // texts ends up in level order, nodes nearer the root first.
        val nodes = ArrayDeque<AccessibilityNodeInfo>()
        nodes.add(root)

        // texts keeps every non-empty node text for the list-based helpers; each other variable
        // keeps the first text found under a matching resource id.
        val texts = mutableListOf<String>()
        var price = ""
        var category = ""
        var dest = ""
        var origin = ""
        var rating = ""
        var distText = ""
        var timeText = ""
        var trips = ""

        while (nodes.isNotEmpty()) {
            val node = nodes.removeFirst()
            // Ids are lowercased so the keyword checks below ignore case; a node without an id
            // yields an empty string and contributes only through texts.
            val resId = node.viewIdResourceName?.lowercase() ?: ""
            
            // Tentar text -> contentDescription -> hintText
            val nodeText = node.text?.toString()?.trim() 
                ?: node.contentDescription?.toString()?.trim()
                ?: node.hintText?.toString()?.trim()
                ?: ""
            
            if (nodeText.isNotEmpty()) {
                texts.add(nodeText)

                if (resId.isNotEmpty()) {
                    // Keyword lists are tried in order and only the first list that matches
                    // applies, so an id containing both "total" and "time" fills price, not
                    // timeText; each field keeps its first value.
                    when {
                        containsAny(resId, listOf("price", "fare", "total", "valor", "tv_price")) -> {
                            if (price.isEmpty()) price = nodeText
                        }
                        containsAny(resId, listOf("destination", "address_to", "tv_route_end", "to_address")) -> {
                            if (dest.isEmpty()) dest = nodeText
                        }
                        containsAny(resId, listOf("pickup", "address_from", "tv_route_start", "from_address")) -> {
                            if (origin.isEmpty()) origin = nodeText
                        }
                        containsAny(resId, listOf("rating", "score", "nota")) -> {
                            if (rating.isEmpty()) rating = nodeText
                        }
                        containsAny(resId, listOf("trips", "corridas", "rides")) -> {
                            if (trips.isEmpty()) trips = nodeText
                        }
                        containsAny(resId, listOf("category", "tipo", "categoria")) -> {
                            if (category.isEmpty()) category = nodeText
                        }
                        containsAny(resId, listOf("distance", "distancia")) -> {
                            if (distText.isEmpty()) distText = nodeText
                        }
                        // The bare "min" keyword matches any id containing those three letters.
                        containsAny(resId, listOf("time", "tempo", "min")) -> {
                            if (timeText.isEmpty()) timeText = nodeText
                        }
                    }
                }
            }

            // getChild can return null, so missing children are skipped instead of queued.
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { nodes.add(it) }
            }
        }

        // The joined text serves the whole-text fallbacks, and the cache is fed before any filter,
        // so a fare and its distances are remembered even when this offer is rejected below.
        val joined = texts.joinToString(" ")
        updateCacheFromText(cleanTextForMetrics(joined))

        // Filtrar surge multiplier do campo de preço
        if (price.isNotEmpty() && (SURGE_MULTIPLIER_REGEX.containsMatchIn(price) && !price.contains("R$", true))) {
            // A price field that is only a multiplier such as "1,5x" with no "R$" ends the whole
            // call with null; the text list is not searched for another fare.
            Log.d(TAG, "❌ [FILTER] Multiplicador de surge detectado no preço: $price. Ignorando.")
            return null
        }

        // With a price field the fare comes only from its first "R$" amount; without one, the
        // first line of texts with a positive "R$" amount is used. Either way 0.0 means no fare.
        val valor = if (price.isNotEmpty()) extractPrice(price) else extractPriceFromList(texts)
        
        if (valor <= 0.0) {
            Log.d(TAG, "🔍 processFromNodes: Preço inválido/vazio ($price). Retornando null.")
            return null
        }
        
        // --- FILTRO CRÍTICO: VALOR MÍNIMO (promoções / descontos) ---
        if (valor < MIN_VALID_RIDE_VALUE) {
            Log.d(TAG, "❌ [FILTER] Valor R$$valor abaixo do mínimo (R$$MIN_VALID_RIDE_VALUE). Ignorando (promoção/desconto).")
            return null
        }

        // With no category node, the category is searched in the price text, or in all joined text
        // when there was no price field either; detectCategory returns "Pop" when nothing matches.
        if (category.isEmpty()) category = if (price.isEmpty()) joined else price
        
        val tipo = detectCategory(category)

        // extractDistance gives -1.0 when it finds no km or metre value and no cached distance,
        // and extractTime gives 0 for an empty field; both are used only when the line-based
        // metrics below find no trip value.
        var distKm = extractDistance(distText, valor)
        var minutos = extractTime(timeText)

        // --- EXTRAÇÃO DE MÉTRICAS (Lógica Viagem + Embarque Unificada) ---
        val metrics = extractAllMetrics(texts, joined)
        
        // 1. PRIORIDADE TOTAL para a entrega (Viagem)
        distKm = if (metrics.tripDistance > 0) metrics.tripDistance else if (distKm > 0) distKm else 0.0
        // Pickup time and distance come only from extractAllMetrics; the node fields never fill
        // them. A negative distance from extractDistance has just been turned into 0.0 by the step
        // above.
        val embarqueKm = metrics.pickupDistance
        
        minutos = if (metrics.tripTime > 0) metrics.tripTime else if (minutos > 0) minutos else 0
        val embarqueMinutos = metrics.pickupTime

        // --- REJEITAR CORRIDA SE DISTÂNCIA FOR 0,0 km ---
        if (distKm == 0.0) {
            // This covers both a missing distance and the -1.0 from extractDistance, since both
            // reach this point as 0.0.
            Log.d(TAG, "❌ [FILTER] Distância = 0,0 km detectada (nodes). Corrida inválida.")
            return null
        }

        // Checked on the raw node fields; an empty field passes, because isPromotionalAddress
        // returns false for blank text.
        if (isPromotionalAddress(origin) || isPromotionalAddress(dest)) {
            Log.d(TAG, "❌ [FILTER] Endereço promocional (nodes). Partida='$origin' | Destino='$dest'")
            return null
        }

        // --- FILTRO DE RESGATE VALOR x KM ---
        // Valor alto (> 30.0) com distância muito curta (<= 0.499) é descartado
        if (distKm in 0.0..0.499 && valor > 30.0) {
            // Zero was rejected above, so in practice this range catches only short positive
            // trips, e.g. R$ 45 for 0.3 km.
            Log.d(TAG, "❌ [FILTER] Valor R$$valor para ${distKm}km irreal para corrida real (nodes).")
            return null
        }

        // A rating field is parsed on its own; without one, all texts go through the four-pass
        // search. The second value is the passenger's ride count.
        val ratingPair = if (rating.isNotEmpty()) extractRating(rating) else extractRatingFromList(texts)
        val nota = ratingPair.first
        // A trips field keeps only its digits, so "120 corridas" gives 120; a field with no
        // digits, or no field at all, falls back to the count found with the rating.
        val corridasQtd = if (trips.isNotEmpty()) trips.replace(Regex("[^0-9]"), "").toIntOrNull() ?: ratingPair.second else ratingPair.second

        // Addresses from the text lines are always computed but only used where the node field is
        // empty or promotional.
        val addressesPair = extractAddresses(texts)
        val finalOrigin = if (origin.isNotEmpty() && !isPromotionalAddress(origin)) origin else addressesPair.first
        val finalDest = if (dest.isNotEmpty() && !isPromotionalAddress(dest)) dest else addressesPair.second

        val assinatura = generateSignature(valor, tipo, distKm)

        Log.i(TAG, "✅ Extraído dos Nós 99: Valor=$valor | Cat=$tipo | Dist=$distKm | Tempo=$minutos")

        // Both addresses pass through cleanAddressString, so an empty or blacklisted one becomes
        // "Não identificado"; rawOcrText records the raw node fields for logging.
        return RideData(
            platform = Platform.NOVENOVEPOP,
            valor = valor,
            categoria = tipo,
            distanciaViagem = distKm,
            distanciaAteEmbarque = embarqueKm,
            tempoViagem = minutos,
            tempoAteEmbarque = embarqueMinutos,
            notaPassageiro = nota,
            corridasPassageiro = corridasQtd,
            partidaEndereco = cleanAddressString(finalOrigin),
            destinoEndereco = cleanAddressString(finalDest),
            numParadas = countStopsFromText(texts, joined),
            signature = assinatura,
            rawOcrText = "Nodes -> Price:$price | Dest:$dest | Origin:$origin | Rating:$rating | Trips:$trips | Cat:$category | Dist:$distText | Time:$timeText"
        )
    }

    /**
     * Plain substring test against the already lowercased id, true on the first keyword found.
     */
    private fun containsAny(text: String, keywords: List<String>): Boolean {
        return keywords.any { text.contains(it) }
    }

    /**
     * Handles a list of text lines with no resource ids, so every field comes from the list-based
     * helpers; the marker and card noise checks run before any parsing.
     */
    fun processFromText(texts: List<String>): RideData? {
        val joined = texts.joinToString(" ").lowercase()
        
        // Any text containing "cgmp" is discarded, which also covers "garterex". The text is
        // lowercased first, so case does not matter.
        if (joined.contains("garterex") || joined.contains("cgmp")) {
            Log.d(TAG, "❌ [TEXT] GarteRex/CGMP detectado no texto. Descartando.")
            return null
        }

        // --- FILTRO DE RUÍDO DE TELA (FLOATING CARD) ---
        if (joined.contains(Regex("""r\$/\s*(?:hora|min)|valor:\s*r\$""", RegexOption.IGNORE_CASE))) {
            // Text such as "R$/hora", "R$/ min" or "Valor: R$" anywhere in the input drops the
            // whole input, not just the matching line.
            Log.d(TAG, "❌ [TEXT] Ruído do nosso próprio FloatingCard detectado. Descartando.")
            return null
        }

        // Normalizar textos antes de processar
        val nonEmptyTexts = texts.map { rawText ->
            // Normalização básica (espaços + OCR)
            val base = rawText.replace(Regex("""[\s\u00A0\u202F\u2007\u200B]+"""), " ").trim()
            // Runs of whitespace, including no-break, narrow no-break, figure and zero-width
            // spaces, collapse to one space before OCRTextNormalizer.normalize; lines left empty
            // are removed.
            OCRTextNormalizer.normalize(base)
        }.filter { it.isNotEmpty() }
        // Remover linhas que são apenas o multiplicador de surge (ex: "5,1x"), preservando linhas com "R$ ... 5,1x"
        val normalizedTexts = nonEmptyTexts.filter { line ->
            !SURGE_MULTIPLIER_REGEX.matches(line.trim()) &&
            !(SURGE_MULTIPLIER_REGEX.containsMatchIn(line) && !line.contains("R\$", true))
        }
        
        // nonEmptyTexts still holds surge lines and feeds rating and addresses, while fare,
        // category, metrics and stops use the surge-filtered normalizedTexts.
        val joinedNormalized = normalizedTexts.joinToString(" ")
        
        // Atualiza o cache antes dos filtros, para que valor/distância fiquem memorizados mesmo com endereços inválidos
        updateCacheFromText(cleanTextForMetrics(joinedNormalized))

        // The fare is the first positive "R$" amount in line order, skipping lines with "+" or
        // "/km".
        val valor = extractPriceFromList(normalizedTexts)
        if (valor <= 0.0) return null
        
        // --- FILTRO CRÍTICO: VALOR MÍNIMO (promoções / descontos) ---
        if (valor < MIN_VALID_RIDE_VALUE) {
            Log.d(TAG, "❌ [FILTER] Valor R$$valor abaixo do mínimo (R$$MIN_VALID_RIDE_VALUE). Ignorando.")
            return null
        }
        
        // The category is searched in all lines at once, so the first NOVENOVE_CATEGORIES key
        // found anywhere wins.
        val tipo = detectCategory(joinedNormalized)

        // --- EXTRAÇÃO DE MÉTRICAS (Embarque vs Viagem Unificada) ---
        val metrics = extractAllMetrics(normalizedTexts, joinedNormalized)

        // --- RATING ---
        val (nota, corridas) = extractRatingFromList(nonEmptyTexts)

        // --- ENDEREÇOS ---
        val addresses = extractAddresses(nonEmptyTexts)
        val origem = addresses.first
        val destino = addresses.second

        // Rejeitar se distância = 0,0 km
        if (metrics.tripDistance == 0.0) {
            // Only the trip distance is checked, so an offer whose single time-and-distance pair
            // was taken as pickup arrives here with 0.0 and is rejected.
            Log.d(TAG, "❌ [FILTER] Distância = 0,0 km (processFromText). Corrida inválida.")
            return null
        }

        // --- VALIDAR ENDEREÇOS ---
        if (isPromotionalAddress(origem) || isPromotionalAddress(destino)) {
            Log.d(TAG, "❌ [FILTER] Endereço promocional (processFromText). Partida='$origem' | Destino='$destino'")
            return null
        }

        // --- FILTRO DE RESGATE VALOR x KM ---
        if (metrics.tripDistance in 0.0..0.499 && valor > 30.0) {
            Log.d(TAG, "❌ [FILTER] Valor R$$valor para ${metrics.tripDistance}km irreal (processFromText).")
            return null
        }

        val assinatura = generateSignature(valor, tipo, metrics.tripDistance)

        // rawOcrText keeps the normalized, surge-filtered lines joined with spaces.
        return RideData(
            platform = Platform.NOVENOVEPOP,
            valor = valor,
            categoria = tipo,
            distanciaViagem = metrics.tripDistance,
            distanciaAteEmbarque = metrics.pickupDistance,
            tempoViagem = metrics.tripTime,
            tempoAteEmbarque = metrics.pickupTime,
            notaPassageiro = nota,
            corridasPassageiro = corridas,
            partidaEndereco = cleanAddressString(origem),
            destinoEndereco = cleanAddressString(destino),
            numParadas = countStopsFromText(normalizedTexts, joinedNormalized),
            signature = assinatura,
            rawOcrText = joinedNormalized
        )
    }

    /**
     * Entry point for a captured screen; all the work happens in the bottom-crop OCR path.
     */
    fun processScreenshot(bitmap: Bitmap): RideData? {
        Log.d(TAG, "📸 Iniciando processScreenshot via OCR...")
        return processOcrFallbackBottom(bitmap)
    }

    // --- RESGATE OCR 99POP: BOTTOM CROP (60% INFERIOR) ---
    private fun processOcrFallbackBottom(bitmap: Bitmap): RideData? {
        // Any exception from cropping, OCR or parsing is caught at the end and turns into null, so
        // a failed screenshot reaches the caller as no ride rather than as an error.
        return try {
            // Keeps the lower 60% of the image: for a bitmap 2400 pixels high, bottomHeight is
            // 1440 and startY 960, so the region spans y 960 to 2400 across the full width.
            val bottomHeight = (bitmap.height * 0.6).toInt()
            val startY = bitmap.height - bottomHeight
            val region = RectF(0f, startY.toFloat(), bitmap.width.toFloat(), bitmap.height.toFloat())
            
            // The recognised text comes back as one string with newline-separated lines; blank
            // output ends the attempt with null.
            val rawText = ocrProcessor.processRegionSync(bitmap, region, "99_bottom_crop")
            if (rawText.isBlank()) return null
            
            // Limpeza de caracteres invisíveis e padronização visual
            val texts = rawText.split("\n").map { line ->
                val base = line.replace(Regex("""[\s\u00A0\u202F\u2007\u200B]+"""), " ").trim()
                OCRTextNormalizer.normalize(base)
            }.filter { it.isNotEmpty() }
             // Remover linhas que são apenas o multiplicador de surge (ex: "5,1x"), preservando linhas com "R$ ... 5,1x"
             .filter { line ->
                 !SURGE_MULTIPLIER_REGEX.matches(line.trim()) &&
                 !(SURGE_MULTIPLIER_REGEX.containsMatchIn(line) && !line.contains("R\$", true))
             }
            // Lines are cleaned as in processFromText, but here the surge filter runs before the
            // noise checks, and this one filtered list feeds every helper below.
            Log.d(TAG, "DEBUG OCR LINES: ${texts.joinToString(" | ")}")
            val joined = texts.joinToString(" ")
            val joinedLower = joined.lowercase()
            
            // Unlike processFromText, the marker and card checks run on the cleaned lines rather
            // than on the raw input.
            if (joinedLower.contains("garterex") || joinedLower.contains("cgmp")) {
                Log.d(TAG, "❌ [OCR-FALLBACK] GarteRex/CGMP detectado. Descartando.")
                return null
            }

            // --- FILTRO DE RUÍDO DE TELA (FLOATING CARD) ---
            val cardHeaderPattern = Regex("""r\$/\s*(?:hora|min)|valor:\s*r\$""", RegexOption.IGNORE_CASE)
            val containsCard = joinedLower.contains(cardHeaderPattern)
            if (containsCard) {
                Log.d(TAG, "❌ [OCR-FALLBACK] Ruído do nosso próprio FloatingCard detectado. Descartando.")
                return null
            }

            // --- FILTRO DE EXCLUSÃO CRÍTICA (sem botão de oferta) ---
            val hasExcluded = RideStateDetector.CRITICAL_EXCLUSION_KEYWORDS.any { joinedLower.contains(it) }
            // A critical exclusion keyword from RideStateDetector drops the screen only when no
            // offer button or pattern for this platform is present, so an offer shown next to such
            // a word still goes through.
            val hasPattern = RideStateDetector.hasOfferButtonOrPattern(joinedLower, Platform.NOVENOVEPOP)
            if (hasExcluded && !hasPattern) {
                Log.d(TAG, "❌ [OCR-FALLBACK-99] Tela contém palavra-chave de exclusão crítica e sem botão de oferta. Descartando.")
                return null
            }

            val valor = extractPriceFromList(texts)
            if (valor <= 0.0) return null
            
            // --- FILTRO CRÍTICO: VALOR MÍNIMO (promoções / descontos) ---
            if (valor < MIN_VALID_RIDE_VALUE) {
                Log.d(TAG, "❌ [FILTER] Valor R$$valor abaixo do mínimo (R$$MIN_VALID_RIDE_VALUE). Ignorando (OCR).")
                return null
            }

            // From here the cache is fed only for fares that passed the minimum check, whereas the
            // other two entry points feed it before any filter.
            val tipo = detectCategory(joined)
            
            // --- EXTRAÇÃO DE MÉTRICAS (Embarque vs Viagem Unificada) ---
            updateCacheFromText(cleanTextForMetrics(joined))
            val metrics = extractAllMetrics(texts, joined)

            // --- RATING & RIDES (FIRST SEARCH) ---
            val (notaExt, corridasExt) = extractRatingFromList(texts)

            // --- ENDEREÇOS ---
            val addresses = extractAddresses(texts)
            val origem = addresses.first
            val destino = addresses.second

            // --- REJEITAR CORRIDA SE DISTÂNCIA FOR 0,0 km ---
            if (metrics.tripDistance == 0.0) {
                Log.d(TAG, "❌ [FILTER] Distância = 0,0 km (OCR). Corrida inválida.")
                return null
            }

            if (isPromotionalAddress(origem) || isPromotionalAddress(destino)) {
                Log.d(TAG, "❌ [FILTER] Endereço promocional (OCR). Partida='$origem' | Destino='$destino'")
                return null
            }

            // --- FILTRO DE RESGATE VALOR x KM ---
            if (metrics.tripDistance in 0.0..0.499 && valor > 30.0) {
                Log.d(TAG, "❌ [FILTER] Valor R$$valor para ${metrics.tripDistance}km irreal (OCR).")
                return null
            }

            val assinatura = generateSignature(valor, tipo, metrics.tripDistance)
            Log.i(TAG, "✅ Extraído via OCR 99: Valor=$valor | Cat=$tipo | Dist=${metrics.tripDistance}")

            // Stop count and rawOcrText come from the filtered lines, the latter joined with " | "
            // so line breaks stay visible in logs.
            RideData(
                platform = Platform.NOVENOVEPOP,
                valor = valor,
                categoria = tipo,
                distanciaViagem = metrics.tripDistance,
                distanciaAteEmbarque = metrics.pickupDistance,
                tempoViagem = metrics.tripTime,
                tempoAteEmbarque = metrics.pickupTime,
                notaPassageiro = notaExt,
                corridasPassageiro = corridasExt,
                partidaEndereco = cleanAddressString(origem),
                destinoEndereco = cleanAddressString(destino),
                numParadas = countStopsFromText(texts, texts.joinToString(" ")),
                signature = assinatura,
                rawOcrText = texts.joinToString(" | ")
            )
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace.
            Log.w(TAG, "⚠️ OCR fallback bottom 99 falhou: ${e.message}")
            null
        }
    }

    // --- EXTRAÇÃO DE DADOS ---

    private fun extractPrice(text: String): Double {
        // Only the first "R$" match is used; no match yields 0.0, which every caller treats as no
        // fare.
        PRICE_REGEX.find(text)?.let { return parseDoublePrice(it.groupValues[1]) }
        return 0.0
    }

    private fun extractPriceFromList(texts: List<String>): Double {
        for (text in texts) {
            // Lines with "+" or "/km" are skipped, so a rate like "R$ 1,85/km" or an add-on like
            // "+R$ 3" is never taken as the fare; a match that parses to 0.0 moves on to the next
            // line.
            val trim = text.trim()
            // Ignorar se for texto de preço por distância (R$ / km) ou linhas com '+'
            if (trim.contains("+") || trim.contains("/km", true)) continue
            
            PRICE_REGEX.find(trim)?.let { 
                val p = parseDoublePrice(it.groupValues[1])
                if (p > 0.0) return p
            }
        }
        return 0.0
    }

    /**
     * Handles both number styles: with both separators the dot is a thousands mark, so "1.234,56"
     * gives 1234.56; a lone comma is the decimal mark, so "25,50" gives 25.5; a lone dot is kept,
     * so "25.50" gives 25.5. Any failure gives 0.0.
     */
    private fun parseDoublePrice(raw: String): Double {
        return try {
            // Anything other than digits, dots and commas, such as stray letters or spaces, is
            // stripped before the separators are judged.
            val cleaned = raw.replace(Regex("""[^0-9.,]"""), "")
            val hasDecimal = cleaned.contains(",") || cleaned.contains(".")
            var result = when {
                cleaned.contains(",") && cleaned.contains(".") -> cleaned.replace(".", "").replace(",", ".")
                cleaned.contains(",") -> cleaned.replace(",", ".")
                else -> cleaned
            }.toDoubleOrNull() ?: 0.0

            // Digits with no separator and four or more characters are read as cents, so "2550"
            // gives 25.50. Up to three digits are kept as whole reais, so "25" gives 25.0.
            if (!hasDecimal && cleaned.length >= 4) {
                result /= 100.0
            }
            result
        } catch (e: Exception) { 0.0 }
    }

    /**
     * Returns the label of the first key found, in the map's insertion order, which puts longer
     * names before the short ones they contain, e.g. "pop express" before "pop" and "entrega carro
     * empresas" before "entrega carro"; with no hit the result is "Pop".
     */
    private fun detectCategory(text: String): String {
        // Words containing "moto", namely "motorista", "automotor", "remoto" and "promoto", are
        // rewritten or removed first so they cannot select the moto category.
        val lower = text.lowercase()
            .replace("motorista", "condutor")
            .replace("automotor", "")
            .replace("remoto", "")
            .replace("promoto", "")

        for ((key, value) in NOVENOVE_CATEGORIES) {
            // Keys longer than five characters, except "99moto", match as plain substrings; all
            // other keys need word boundaries, so "pop" does not match inside "popular".
            if (key.length > 5 && key != "moto" && key != "pop" && key != "plus" && key != "taxi" && key != "99moto") {
                if (lower.contains(key)) return value
            } else {
                if (Regex("""\b${Regex.escape(key)}\b""", RegexOption.IGNORE_CASE).containsMatchIn(lower)) {
                    return value
                }
            }
        }
        return "Pop"
    }

    /**
     * An explicit "N parada" gives N directly, e.g. "2 paradas" gives 2. Otherwise each
     * time-plus-km group counts as a leg; the first two are taken as pickup and trip and each
     * further group as a stop, so four groups give 2.
     */
    private fun countStopsFromText(texts: List<String>, fullText: String): Int {
        val stopsRegex = Regex("""(\d+)\s*parada""", RegexOption.IGNORE_CASE)
        stopsRegex.find(fullText)?.let { return it.groupValues[1].toIntOrNull() ?: 0 }
        val timeGroups = Regex("""(?:(?:\d+\s*(?:h|hora|horas)\s*(?:e\s*)?)?\d+\s*(?:min|minuto|minutos)\s*.*?)?\(?\d+[.,]?\d*\s*km\)?""", RegexOption.IGNORE_CASE)
            .findAll(fullText).toList().size
        if (timeGroups > 2) return timeGroups - 2
        return 0
    }

    /**
     * Adds every km value and every metre value found, e.g. "1,2 km 300 m" gives 1.2 + 0.3 = 1.5,
     * and stores a positive total under the fare. When nothing is found it returns the cached
     * distance for that fare, or -1.0 when there is none.
     */
    private fun extractDistance(text: String, valor: Double): Double {
        var totalKm = 0.0
        var found = false

        DISTANCE_REGEX.findAll(text).forEach { match ->
            val km = match.groupValues[1].replace(",", ".").toDoubleOrNull() ?: 0.0
            totalKm += km
            found = true
        }

        METERS_REGEX.findAll(text).forEach { match ->
            val meters = match.groupValues[1].toDoubleOrNull() ?: 0.0
            totalKm += (meters / 1000.0)
            found = true
        }

        if (found) {
            if (totalKm > 0.0) distanceCache[valor] = totalKm
            return totalKm
        }

        // Fallback para Cache
        if (valor > 0.0 && distanceCache.containsKey(valor)) {
            Log.d(TAG, "🧠 [SYNC] Usando memória 99 para R$$valor: ${distanceCache[valor]}km")
            // The !! relies on the containsKey check just above for the same fare.
            return distanceCache[valor]!!
        }

        return -1.0
    }

    // --- EXTRAÇÃO DE TEMPO ---
    private fun extractTimeFromText(text: String): Int {
        // Prioridade 1: Horas + Minutos (ex: 2h 35min)
        val hMinRegex = Regex("""(\d+)\s*(?:h|hora|horas)\b(?:\s*e)?\s*(\d+)\s*(?:min|minuto|minutos|m)\b""", RegexOption.IGNORE_CASE)
        // Hours with minutes win, e.g. "2h 35min" gives 155; a pair outside 0–48 h or 0–59 min
        // falls through to the single-unit patterns.
        hMinRegex.find(text)?.let {
            val h = it.groupValues[1].toIntOrNull() ?: 0
            val m = it.groupValues[2].toIntOrNull() ?: 0
            if (h in 0..48 && m in 0..59) return (h * 60 + m)
        }

        // Prioridade 2: Apenas Horas (ex: 4h)
        val hRegex = Regex("""(\d+)\s*(?:h|hora|horas)\b""", RegexOption.IGNORE_CASE)
        // Hours alone give h times 60, e.g. "4h" gives 240; zero hours is refused here.
        hRegex.find(text)?.let {
            val h = it.groupValues[1].toIntOrNull() ?: 0
            if (h in 1..48) return (h * 60)
        }

        // Prioridade 3: Apenas Minutos (ex: 35min) - Limite realista até 48h (2880 min)
        val minRegex = Regex("""(\d+)\s*(?:min|minuto|minutos)\b""", RegexOption.IGNORE_CASE)
        minRegex.find(text)?.let {
            val m = it.groupValues[1].toIntOrNull() ?: 0
            if (m in 1..2880) return m
        }

        // 0 means no time was found, and callers treat it as missing.
        return 0
    }

    // Delegação para extractTimeFromText
    private fun extractTime(text: String): Int {
        return extractTimeFromText(text)
    }

    /**
     * Any text with "$" is refused. The number must follow a star, an asterisk or whitespace, and
     * a count in parentheses right after it is read too, so "★4.85 (120)" gives 4.85 to 120; a
     * value above 5.0 gives 0.0 but keeps the count.
     */
    private fun extractRating(text: String): Pair<Double, Int> {
        val cleanText = text.trim()
        if (cleanText.contains("R$", ignoreCase = true) || cleanText.contains("$")) return 0.0 to 0
        
        val match = RATING_REGEX.find(cleanText) ?: return 0.0 to 0
        val nota = match.groupValues[1].replace(",", ".").toDoubleOrNull() ?: 0.0
        val qtd = if (match.groups.size > 2) match.groupValues[2].toIntOrNull() ?: 0 else 0
        return (if (nota in 1.0..5.0) nota else 0.0) to qtd
    }

    /**
     * Runs four passes over trimmed lines. First a rating followed by separators and a count on
     * one line, returned at once. Then a star-prefixed rating of 1–5, then a bare rating limited
     * to 3–5, then a ride count on another line. Each pass skips lines with "R$" or "km". Example:
     * "4,85 • 120" returns 4.85 to 120 in the first pass.
     */
    private fun extractRatingFromList(texts: List<String>): Pair<Double, Int> {
        var foundNota = 0.0
        var foundCorridas = 0
        
        // Limpar a lista de textos antes da busca
        val cleanedTexts = texts.map { it.trim() }.filter { it.isNotEmpty() }
        
        // 1. Procurar por Nota + Corridas na mesma linha (mas sem Reais / Preços)
        val mergedRatingRegex = Regex("""\b([1-5][.,]\d{1,2})\s*(?:[•·\-\s★⭐\*()\u2022\u00B7/]+)\s*(\d+)\b""")
        for (text in cleanedTexts) {
            if (text.contains("R$") || text.contains("km", true)) continue
            
            mergedRatingRegex.find(text)?.let {
                val rawNota = it.groupValues[1].replace(",", ".")
                val n = rawNota.toDoubleOrNull()
                if (n != null && n in 1.0..5.0) {
                    return n to (it.groupValues[2].toIntOrNull() ?: 0)
                }
            }
        }

        // 2. Se não achou na mesma linha, procurar nota com estrela (ex: ★ 4.85 ou ⭐ 4.85)
        for (text in cleanedTexts) {
            if (text.contains("R$") || text.contains("km", true)) continue
            
            // Se tiver estrela, aceitamos qualquer nota de 1.0 a 5.0
            val starNotaMatch = Regex("""(?:★|⭐|\*)\s*([1-5][.,]\d{1,2})\b""").find(text)
            if (starNotaMatch != null) {
                val rawNota = starNotaMatch.groupValues[1].replace(",", ".")
                val rawNum = rawNota.toDoubleOrNull()
                if (rawNum != null && rawNum in 1.0..5.0) {
                    foundNota = rawNum
                    break
                }
            }
        }

        // 3. Se não achou com estrela, tentar achar um padrão de nota solta (ex: 4.85)
        if (foundNota == 0.0) {
            for (text in cleanedTexts) {
                if (text.contains("R$")) continue
                if (text.contains("km", true) || text.contains("min", true)) continue
                
                // Only values from 3.00 up to 5.0 are accepted here, and lines with "min" are also
                // skipped, so small decimals elsewhere on screen are not taken as a rating.
                val looseNotaMatch = Regex("""\b([3-5][.,]\d{1,2})\b""").find(text)
                if (looseNotaMatch != null) {
                    val rawNota = looseNotaMatch.groupValues[1].replace(",", ".")
                    val rawNum = rawNota.toDoubleOrNull()
                    if (rawNum != null && rawNum in 3.0..5.0) {
                        foundNota = rawNum
                        break
                    }
                }
            }
        }

        // 4. Se achou nota, procurar corridas em outra linha
        if (foundNota > 0.0) {
            // Lines that contain the rating itself are skipped, and the count must exceed 5, e.g.
            // "120 corridas" gives 120; "corndas" and "comidas" are accepted as the word too.
            val corridasSideRegex = Regex("""\b(\d+)\s*(?:corridas|corndas|comidas|viagens|rides)\b""", RegexOption.IGNORE_CASE)
            for (text in cleanedTexts) {
                if (text.contains("R$") || text.contains("km", true) || text.contains("min", true)) continue
                if (text.contains(foundNota.toString().replace(".", ",")) || text.contains(foundNota.toString())) continue
                
                corridasSideRegex.find(text)?.let {
                    val c = it.groupValues[1].toIntOrNull() ?: 0
                    if (c > 5) {
                        foundCorridas = c
                        // return@let leaves only the let block; the check after it ends the loop.
                        return@let
                    }
                }
                if (foundCorridas > 0) break
            }
        }

        return foundNota to foundCorridas
    }

    /**
     * Picks origin and destination in three stages. Lines holding both a time and a distance are
     * anchors: the first gives the origin and the second the destination, each from its leftover
     * text plus up to two following lines. Missing ends are then filled from address-like lines,
     * and finally from any line not blacklisted, with "Não identificado" for what is still
     * missing.
     */
    fun extractAddresses(texts: List<String>): Pair<String, String> {
        // Lines with prices, stars, or button, payment and menu words are removed first, so every
        // index below refers to this filtered list.
        val cleanedTexts = texts.map { it.trim() }.filter { it.isNotEmpty() && !it.contains("R$", true) && !it.contains("★") && !it.contains("⭐") && !listOf("corridas", "perfil", "buscando", "solicitações", "solicitacoes", "nova", "mais", "aceitar", "recusar", "dinheiro", "cartão", "cartao", "voucher", "pix", "saldo", "preço", "preco", "CPF verif", "CPF verificado").any { k -> it.contains(k, true) } }
        val timeRegex = Regex("""\d+\s*(?:min|mn|minuto|minutos|h|hora|horas)\b""", RegexOption.IGNORE_CASE)
        val distRegex = Regex("""\d+(?:[.,]\d+)?\s*(?:km|meters|metros|m)\b""", RegexOption.IGNORE_CASE)
        
        val anchorIndices = cleanedTexts.indices.filter { timeRegex.containsMatchIn(cleanedTexts[it]) && distRegex.containsMatchIn(cleanedTexts[it]) }
        var from = ""
        var to = ""

        // For the anchor "5 min (1,2 km) Rua A, 10", time and distance are cut, the leftover "()"
        // and spaces collapse, and the address is "Rua A, 10". blacklist carries the origin so the
        // destination cannot repeat it.
        fun getAddressForAnchor(index: Int, blacklist: String = ""): String {
            val anchorText = cleanedTexts[index]
            val cleanedAnchor = anchorText
                .replace(timeRegex, "")
                .replace(distRegex, "")
            
            // Brackets, slashes, pipes, dashes, bullets, arrows and a capital "I" standing alone
            // are replaced with spaces. A remainder of three characters or fewer is discarded.
            var addr = cleanedAnchor
                .replace(Regex("(?:[\\(\\[\\{\\)\\]\\}/\\\\|\\s\\-·•↑↓]|(?<!\\p{L})I+(?!\\p{L}))+"), " ")
                .trim()
            
            if (addr.length <= 3 || addr == blacklist || addr.contains("R$", true) || addr.contains("★") || addr.contains("⭐")) {
                addr = ""
            }
            
            // Tentar adicionar linhas abaixo se forem endereços complementares e não houver outra âncora
            for (i in 1..2) {
                val nextIdx = index + i
                val nextLine = cleanedTexts.getOrNull(nextIdx) ?: break
                // Appending stops at the next anchor, so one leg's text never spills into the next
                // leg's address.
                if (timeRegex.containsMatchIn(nextLine) && distRegex.containsMatchIn(nextLine)) break
                
                val cleanedNext = nextLine.replace(Regex("^[·•\\-\\s↑↓]+"), "").trim()
                if (cleanedNext.length > 3 && cleanedNext != blacklist && !cleanedNext.contains("R$", true) && !cleanedNext.contains("★") && !cleanedNext.contains("⭐") && !listOf("perfil", "corridas", "buscando", "solicitações", "solicitacoes", "nova", "mais", "aceitar", "recusar").any { k -> cleanedNext.contains(k, true) }) {
                    if (addr.isEmpty()) {
                        addr = cleanedNext
                    } else {
                        // Pieces are joined by exactly one comma and space, e.g. "Rua A," and
                        // "Centro" give "Rua A, Centro".
                        addr = addr.trimEnd(',', ' ') + ", " + cleanedNext.trimStart(',', ' ')
                    }
                }
            }
            return addr
        }

        if (anchorIndices.isNotEmpty()) {
            from = getAddressForAnchor(anchorIndices[0])
        }
        // The destination is read only when a second anchor exists, passing the origin as the text
        // it must not equal.
        if (anchorIndices.size >= 2) {
            to = getAddressForAnchor(anchorIndices[1], from)
        }

        // This stage only considers lines that isLikelyAddressOrLocation accepts, that carry no
        // fare, time, distance or button words, and that neither contain nor sit inside an origin
        // already found.
        if (from.isEmpty() || to.isEmpty()) {
            val candidates = cleanedTexts.filter { 
                isLikelyAddressOrLocation(it) && 
                !it.contains("R$", true) &&
                !it.contains("km", true) && 
                !it.contains("min", true) && 
                !it.contains("hora", true) &&
                !it.contains("aceitar", true) && 
                !it.contains("selecionar", true) && 
                !it.contains("radar", true) && 
                !it.contains("recusar", true) &&
                !it.contains("buscando", true) && 
                !it.contains("solicitações", true) && 
                !it.contains("solicitacoes", true) &&
                !it.contains("nova", true) &&
                !it.contains("mais", true) &&
                (from.isEmpty() || (!from.contains(it, true) && !(it.contains(from, true))))
            }
            // The two best-scoring candidates are used only when neither end was found. With one
            // end known, the other is the first candidate before it (for the origin) or after it
            // (for the destination) in line order, else any other candidate.
            val singleCandidates = candidates.sortedByDescending { getAddressScore(it) }.take(2)
            
            if (from.isNotEmpty() || to.isNotEmpty()) {
                if (from.isEmpty()) {
                    val toIndex = cleanedTexts.indexOf(to)
                    from = candidates.firstOrNull { cleanedTexts.indexOf(it) < toIndex && it != to } ?: candidates.firstOrNull { it != to } ?: ""
                } else if (to.isEmpty()) {
                    val fromIndex = cleanedTexts.indexOf(from)
                    to = candidates.firstOrNull { cleanedTexts.indexOf(it) > fromIndex && it != from } ?: candidates.firstOrNull { it != from } ?: ""
                }
            } else if (singleCandidates.size >= 2) {
                from = singleCandidates[0]
                to = singleCandidates[1]
                // The two chosen candidates are swapped when needed so the one earlier in the list
                // becomes the origin.
                if (cleanedTexts.indexOf(from) >= cleanedTexts.indexOf(to)) {
                    val temp = from
                    from = to
                    to = temp
                }
            } else if (singleCandidates.isNotEmpty()) {
                // A lone candidate becomes the origin, and the empty destination is left for the
                // next stage.
                from = singleCandidates[0]
                to = ""
            }
        }

        // --- FALLBACK OCR 99 (SEM ÂNCORAS) ---
        if (from.isEmpty() || to.isEmpty()) {
            // Filtrar para encontrar linhas que não sejam lixo, ruidos ou valores. Deve ter tamanho razoável.
            val candidates = cleanedTexts.filter { text ->
                text.length > 5 && 
                !isBlacklistedAddress(text) &&
                !text.contains("★") && 
                !text.contains("⭐") &&
                (from.isEmpty() || (!from.contains(text, true) && !(text.contains(from, true))))
            }
            
            // Ordenar por pontuação de endereço
            val singleCandidates = candidates.sortedByDescending { getAddressScore(it) }.take(2)
            
            // This last stage mirrors the previous one but only requires a line longer than five
            // characters that isBlacklistedAddress lets through, and fills any end still missing
            // with "Não identificado".
            if (from.isNotEmpty() || to.isNotEmpty()) {
                if (from.isEmpty()) {
                    val toIndex = cleanedTexts.indexOf(to)
                    from = candidates.firstOrNull { cleanedTexts.indexOf(it) < toIndex && it != to } ?: candidates.firstOrNull { it != to } ?: "Não identificado"
                } else if (to.isEmpty()) {
                    val fromIndex = cleanedTexts.indexOf(from)
                    to = candidates.firstOrNull { cleanedTexts.indexOf(it) > fromIndex && it != from } ?: candidates.firstOrNull { it != from } ?: "Não identificado"
                }
            } else if (singleCandidates.size >= 2) {
                from = singleCandidates[0]
                to = singleCandidates[1]
                if (cleanedTexts.indexOf(from) >= cleanedTexts.indexOf(to)) {
                    val temp = from
                    from = to
                    to = temp
                }
            } else if (singleCandidates.isNotEmpty()) {
                from = singleCandidates[0]
                to = "Não identificado"
            }
        }

        // Leading characters that are not ASCII letters or digits, such as bullets or arrows, are
        // removed from both results.
        from = from.replace(Regex("^[^a-zA-Z0-9]+"), "").trim()
        to = to.replace(Regex("^[^a-zA-Z0-9]+"), "").trim()

        return from to to
    }

    /**
     * True for text that must never become an address: three characters or fewer, any money sign
     * or a rating-like number such as "4.85 (120)", a listed keyword, or the bare words "partida"
     * or "destino".
     */
    fun isBlacklistedAddress(text: String): Boolean {
        val t = text.lowercase().trim()
        
        // 1. Comprimento mínimo
        if (t.length <= 3) return true
        
        // 2. Dinheiro ou Notas
        if (t.contains("r$") || t.contains("$") || t.contains(Regex("""\b[1-5][.,]\d{2}(?:\s*\(?\d+\)?)?\b"""))) return true

        // 3. Palavras-chave de botões, telas, tiers, menus e fluxos
        val blacklist = listOf(
            "aceitar", "recusar", "radar", "selecionar", "comfort", "black",
            "moto", "flash", "garterex", "cgmp", "solicitações", "solicitacoes",
            "preferências", "preferencias", "viagem", "corrida", "minutos", "min", "hora",
            "distância", "distancia", "passageiro", "desconto", "valores gastos",
            "valor líquido", "valor liquido", "valor bruto", "faturamento", "ticket médio",
            "ticket medio", "t. médio", "t. medio", "lucro", "saldo", "desempenho", "tempo de trabalho",
            "registro de", "registros", "ultimos 7 dias", "últimos 7 dias",
            "iniciar turno", "finalizar turno", "pausar turno", "histórico", "historico",
            "configurações", "configuracoes", "metas", "ganhos", "particular",
            "priority", "prioridade", "exclusivo", "exclusive", "priority exclusivo",
            "verificado", "verified", "vip", "bag", "pet", "teen", "adolescente",
            "entregas", "envios", "direct", "green", "business", "elite", "poupa", "pop"
        )
        // Keywords of five letters or fewer ("min", "pop") match only as whole words, so "rua minas
        // gerais" stays. Longer ones match as substrings.
        if (blacklist.any { if (it.length > 5) t.contains(it) else Regex("""(?<!\p{L})${Regex.escape(it)}(?!\p{L})""").containsMatchIn(t) }) return true

        // 4. Palavras soltas descritoras (não contêm palavras reais de rua/local)
        if (t == "partida" || t == "destino") return true

        return false
    }

    /**
     * After the blacklist check, accepts a street or place word at the start or after a space, a
     * CEP such as "01310-100", or a city or number hint: " - SP" in capitals, a comma before
     * digits, or digits before a hyphen. "Av. Paulista, 1000" passes on both the "av." prefix and
     * ", 1000".
     */
    private fun isLikelyAddressOrLocation(text: String): Boolean {
        if (isBlacklistedAddress(text)) return false
        
        val lower = text.lowercase()
        val addressPrefixes = listOf(
            "rua", "r.", "r ", "avenida", "av.", "av ", "alameda", "al.", "al ",
            "rodovia", "rod.", "rod ", "praça", "praca", "pça.", "pça ", "travessa",
            "trav.", "tv.", "tv ", "marginal", "viaduto", "vd.", "estrada", "est.",
            "largo", "lg.", "beco", "caminho", "chácara", "chacara", "condomínio",
            "condominio", "parque", "pq.", "passagem", "psg.", "setor", "srt.",
            "trevo", "túnel", "tunel", "acesso", "estação", "estacao", "terminal",
            "aeroporto", "hospital", "hotel", "shopping", "metro", "metrô", "cond.",
            "residencia", "residência", "recanto", "residencial", "sítio", "sitio",
            "fazenda", "jardim", "centro", "bairro", "zona", "vila", "distrito"
        )
        
        // Prefixes such as "r " and "av " carry their trailing space, so they match only as a
        // separate abbreviation and not as the start of a longer word.
        val containsPrefix = addressPrefixes.any { prefix -> lower.startsWith(prefix) || lower.contains(" $prefix") }
        val containsCep = text.contains(Regex("\\b\\d{5}-?\\d{3}\\b"))
        val containsMunicipioUf = text.contains(Regex("\\s*-\\s*[A-Z]{2}\\b")) || text.contains(Regex(",\\s*\\d+")) || text.contains(Regex("\\b\\d+\\s*-\\s*"))
        
        return containsPrefix || containsCep || containsMunicipioUf
    }

    /**
     * Plain lowercase substring search for campaign phrases; blank text never counts as
     * promotional.
     */
    private fun isPromotionalAddress(address: String): Boolean {
        if (address.isBlank()) return false
        val lower = address.lowercase()
        return PROMOTIONAL_ADDRESS_KEYWORDS.any { keyword -> lower.contains(keyword) }
    }

    /**
     * Clears per-km rates before the cache sees the text, so a rate like "R$ 1,85/km" cannot open
     * a memory match as if it were a fare; a bare "1,85/km" and a leftover "R$/km" go too.
     */
    private fun cleanTextForMetrics(text: String): String {
        var cleaned = text
        // Remove valores por km para não poluir a distância; os preços ficam para a memória
        cleaned = cleaned.replace(Regex("""R\$\s*\d+([.,]\d+)?\s*/\s*km""", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("""\d+([.,]\d+)?\s*/\s*km""", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("""R\$\s*/\s*km""", RegexOption.IGNORE_CASE), "")
        return cleaned
    }

    /**
     * An optional leading V or D before the "CPF verif" tag is removed with it, at either end;
     * after trimming, an empty or blacklisted result becomes "Não identificado".
     */
    private fun cleanAddressString(address: String): String {
        var clean = address.trim()
        // Limpar padrões específicos "CPF verif", "CPF verificado" (com ou sem vírgula, no início ou final)
        clean = clean.replace(Regex("""^[VD]?\s*CPF\s*verif(icado|\.)?\s*,?\s*""", RegexOption.IGNORE_CASE), "")
        clean = clean.replace(Regex("""\s*,?\s*[VD]?\s*CPF\s*verif(icado|\.)?$""", RegexOption.IGNORE_CASE), "")
        
        // Limpar prefixos e sufixos errados de endereço (ex: "m  Rua Aurora", "/II Avenida...")
        val cleanRegex = Regex("(?:[\\(\\[\\{\\)\\]\\}/\\\\|\\s\\-·•↑↓,]|(?<!\\p{L})I+(?!\\p{L}))+")
        // Stray brackets, slashes, pipes, a lone capital "I", dashes, bullets, arrows and commas are
        // trimmed from both ends only; the middle of the text is left as is.
        clean = clean.replace(Regex("^" + cleanRegex.pattern), "").trim()
        clean = clean.replace(Regex(cleanRegex.pattern + "$"), "").trim()
        
        return if (isBlacklistedAddress(clean)) "Não identificado" else clean.ifEmpty { "Não identificado" }
    }

    /**
     * Built from the fixed prefix, fare and category, e.g. prefix + "_25.5_Pop", hashed with
     * String.hashCode and printed in base 16, so equal fare and category always give the same
     * signature; a negative hash keeps its minus sign.
     */
    private fun generateSignature(valor: Double, categoria: String, distancia: Double): String {
        val input = "99POP_${valor}_${categoria}"
        return input.hashCode().toString(16)
    }

    /**
     * Returns a pair only when one line has both a positive time and a positive distance, e.g. "3
     * min (1,2 km)" gives 3 min and 1.2 km.
     */
    private fun extractMetricsFromLine(text: String): TripMetrics? {
        val minutos = extractTimeFromText(text)
        // The unit must end a word, so the "m" of "min" is not taken as metres: "5 min 800 m"
        // gives 5 min and 0.8 km.
        val distMatch = Regex("""(\d+(?:[.,]\d+)?)\s*(?:km|meters|metros|m)\b""", RegexOption.IGNORE_CASE).find(text) ?: return null
        
        val value = distMatch.groupValues[1].replace(",", ".").toDoubleOrNull() ?: 0.0
        // A metre unit (m, metros, meters) is converted to km, so "800 m" gives 0.8.
        val isMeters = !distMatch.value.lowercase().endsWith("km")
        val kmValue = if (isMeters) value / 1000.0 else value
        
        if (minutos > 0 && kmValue > 0.0) {
            return TripMetrics(minutos, kmValue)
        }
        return null
    }

    /**
     * Collects time-and-distance pairs in order, line by line, or across the whole text when no
     * single line holds both. The first pair is pickup and the second the trip. A lone pair counts
     * as pickup only when the text has a pickup or distance word. With no pair at all, separate
     * time and distance lists fill the same slots in the same order.
     */
    private fun extractAllMetrics(
        texts: List<String>,
        fullText: String
    ): ExtractedMetrics {
        val metricsList = mutableListOf<TripMetrics>()
        
        // 1. Tenta extrair por linhas primeiro (melhor precisão)
        for (text in texts) {
            extractMetricsFromLine(text)?.let { metricsList.add(it) }
        }
        
        // 2. Fallback: Tenta extrair de todo o texto se não achou nenhuma métrica por linha
        if (metricsList.isEmpty()) {
            // Joins values split over lines: for "5 min", "1,2 km", "20 min", "8 km" no single
            // line matches, but "5 min 1,2 km 20 min 8 km" yields pairs (5, 1.2) and (20, 8), that
            // is pickup and trip.
            val globalRegex = Regex("""(?:(?:\d+\s*(?:h|hora|horas)\b(?:\s*e)?\s*)?\d+\s*(?:min|minuto|minutos|m)\b|\d+\s*(?:h|hora|horas)\b).*?(?:\(|\s|^)(\d+(?:[.,]\d+)?)\s*(?:km|m)\b""", RegexOption.IGNORE_CASE)
            globalRegex.findAll(fullText).forEach { match ->
                extractMetricsFromLine(match.value)?.let { metricsList.add(it) }
            }
        }

        var tripTime = 0
        var tripDistance = 0.0
        var pickupTime = 0
        var pickupDistance = 0.0

        if (metricsList.size >= 2) {
            pickupTime = metricsList[0].timeMin
            pickupDistance = metricsList[0].distanceKm
            tripTime = metricsList[1].timeMin
            tripDistance = metricsList[1].distanceKm
        } else if (metricsList.size == 1) {
            val single = metricsList[0]
            val lowercaseText = fullText.lowercase()
            // Any of these words anywhere in the text sends a lone pair to pickup, leaving trip
            // time and distance at zero for the caller.
            val isLikelyEmbarque = lowercaseText.contains("embarque") || 
                                   lowercaseText.contains("deslocamento") ||
                                   lowercaseText.contains("distância") ||
                                   lowercaseText.contains("distancia") ||
                                   lowercaseText.contains("away")
            
            if (isLikelyEmbarque) {
                pickupTime = single.timeMin
                pickupDistance = single.distanceKm
            } else {
                tripTime = single.timeMin
                tripDistance = single.distanceKm
            }
        }

        // Fallback: Se ainda faltou tempo ou distância da viagem, tenta busca granular
        if (tripTime == 0 || tripDistance == 0.0) {
            // These lists are applied only when metricsList is empty.
            val allTimes = mutableListOf<Int>()
            // An hours-plus-minutes time such as "1h 10min" gives 70; only when none exists are
            // bare minutes or hours taken, hours times 60, keeping values in 1..2880.
            Regex("(\\d+)\\s*(?:h|hora|horas)\\b(?:\\s*e)?\\s*(\\d+)\\s*(?:min|minuto|minutos|m)\\b", RegexOption.IGNORE_CASE).findAll(fullText).forEach { 
                val h = it.groupValues[1].toIntOrNull() ?: 0
                val m = it.groupValues[2].toIntOrNull() ?: 0
                allTimes.add(h * 60 + m)
            }
            if (allTimes.isEmpty()) {
                // Padrão: apenas minutos ou apenas horas
                Regex("(\\d+)\\s*(minutos?|min|h|hora)\\b", RegexOption.IGNORE_CASE).findAll(fullText).forEach { 
                    var m = it.groupValues[1].toIntOrNull() ?: 0
                    if (it.groupValues[2].lowercase().startsWith("h")) m *= 60
                    if (m in 1..2880) allTimes.add(m) 
                }
            }
            // Distances here are km only, read with DISTANCE_REGEX and kept when positive.
            val allDists = DISTANCE_REGEX.findAll(fullText).mapNotNull { 
                it.groupValues[1].replace(",", ".").toDoubleOrNull() 
            }.filter { it > 0.0 }.toList()

            if (metricsList.isEmpty()) {
                // Two or more times mean pickup then trip, and a single time is taken as the trip;
                // distances follow the same rule independently of the times.
                if (allTimes.size >= 2) {
                    pickupTime = allTimes[0]
                    tripTime = allTimes[1]
                } else if (allTimes.isNotEmpty()) {
                    tripTime = allTimes[0]
                }

                if (allDists.size >= 2) {
                    pickupDistance = allDists[0]
                    tripDistance = allDists[1]
                } else if (allDists.isNotEmpty()) {
                    tripDistance = allDists[0]
                }
            }
        }

        return ExtractedMetrics(tripDistance, pickupDistance, tripTime, pickupTime)
    }

    /**
     * Result of extractAllMetrics; a zero in any field means that value was not found.
     */
    private data class ExtractedMetrics(
        val tripDistance: Double,
        val pickupDistance: Double,
        val tripTime: Int,
        val pickupTime: Int
    )

    /**
     * One time-and-distance pair from a single line or match, in minutes and kilometres.
     */
    private data class TripMetrics(
        val timeMin: Int,
        val distanceKm: Double
    )
}
