package com.garterex.app.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * OCR Processor (ML Kit Text Recognition)
 *
 * Recebe screenshots da tela e extrai texto das regiões recortadas.
 * Usa Google ML Kit Text Recognition.
 */
class OCRProcessor {

    companion object {
        private const val TAG = "GarteRex-OCR"
    }

    /**
     * This is null when client creation throws, and every public method then returns an empty
     * result.
     */
    private val recognizer: TextRecognizer? = try {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).also {
            Log.d(TAG, "✅ ML Kit OCR inicializado")
        }
    } catch (e: Exception) {
        Log.e(TAG, "❌ Falha ao inicializar ML Kit: ${e.message}")
        null
    }

    data class InDriveBalloonsData(
        val pickupTimeMin: Int = 0,
        val pickupDistanceKm: Double = 0.0,
        val tripTimeMin: Int = 0,
        val tripDistanceKm: Double = 0.0,
        val rawText: String = ""
    )

    private data class ParsedBalloon(
        val timeMin: Int,
        val distKm: Double,
        val rawText: String
    )

    /**
     * Processa uma região específica de um Bitmap de forma SÍNCRONA.
     * DEVE ser chamado obrigatoriamente de um worker thread.
     */
    fun processRegionSync(bitmap: Bitmap, region: RectF, label: String = ""): String {
        if (recognizer == null) return ""
        
        var cropped: Bitmap? = null
        var processed: Bitmap? = null
        
        try {
            // Padding is 10% per side: a 200 px wide region gains 20 px on each side, giving 240
            // px.
            val padWidth = (region.width() * 0.10f).toInt()
            val padHeight = (region.height() * 0.10f).toInt()

            // Clamping keeps left and top inside the bitmap and right and bottom at least one
            // pixel past them, so width and height are never below 1.
            val left   = (region.left.toInt() - padWidth).coerceIn(0, bitmap.width - 1)
            val top    = (region.top.toInt() - padHeight).coerceIn(0, bitmap.height - 1)
            val right  = (region.right.toInt() + padWidth).coerceIn(left + 1, bitmap.width)
            val bottom = (region.bottom.toInt() + padHeight).coerceIn(top + 1, bitmap.height)

            val width  = right - left
            val height = bottom - top

            if (width < 5 || height < 5) return ""

            cropped = Bitmap.createBitmap(bitmap, left, top, width, height)
            processed = preprocessForOCR(cropped, label)

            val inputImage = InputImage.fromBitmap(processed, 0)
            // Tasks.await blocks until recognition finishes and throws on the main thread. That
            // exception is caught and yields "".
            val visionText = Tasks.await(recognizer.process(inputImage))

            return cleanExtractedText(visionText.text.trim(), label)

        } catch (e: Exception) {
            Log.w(TAG, "⚠️ OCR falhou em [$label]: ${e.message}")
            return ""
        } finally {
            // createBitmap can return the source itself when the crop covers the whole bitmap, so
            // the source must not be recycled here.
            if (cropped != null && cropped != bitmap) cropped.recycle()
            if (processed != null && processed != cropped && processed != bitmap) processed.recycle()
        }
    }

    /**
     * Processa o screenshot completo de forma SÍNCRONA.
     * DEVE ser chamado obrigatoriamente de um worker thread.
     */
    fun processFullBitmapSync(bitmap: Bitmap): String {
        if (recognizer == null) return ""
        try {
            val inputImage = InputImage.fromBitmap(bitmap, 0)
            val visionText = Tasks.await(recognizer.process(inputImage))
            return visionText.text.trim()
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ OCR full bitmap falhou: ${e.message}")
            return ""
        }
    }

    /**
     * Pré-processamento específico por região para maximizar acurácia do OCR.
     */
    private fun preprocessForOCR(bitmap: Bitmap, label: String): Bitmap {
        return try {
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()

            val matrix = ColorMatrix()
            
            // Every output channel is 2R − G − 10 with alpha unchanged, so the result is gray.
            // White gives 245, pure blue clamps to 0, and pure red clamps to 255.
            if (label == "indrive_map_contrast") {
                // Filtro de contraste agressivo preto-e-branco (thresholding visual) para letras em mapas claros
                matrix.set(floatArrayOf(
                    2f, -1f, 0f, 0f, -10f,
                    2f, -1f, 0f, 0f, -10f,
                    2f, -1f, 0f, 0f, -10f,
                    0f, 0f, 0f, 1f, 0f
                ))
            } else {
                // Remove a saturação (escala de cinza) e aumenta o contraste das letras
                matrix.setSaturation(0f)
                // This is applied after desaturation: gray 100 becomes 140, and any gray of 177 or
                // more saturates at 255.
                val contrastMatrix = ColorMatrix(floatArrayOf(
                    1.5f, 0f, 0f, 0f, -10f,
                    0f, 1.5f, 0f, 0f, -10f,
                    0f, 0f, 1.5f, 0f, -10f,
                    0f, 0f, 0f, 1f, 0f
                ))
                matrix.postConcat(contrastMatrix)
            }

            paint.colorFilter = ColorMatrixColorFilter(matrix)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            result

        } catch (e: Exception) {
            // Returning the input itself is why the caller checks processed != cropped before
            // recycling.
            bitmap // Fallback: retorna original
        }
    }

    /**
     * Varredura de pixels HSV de alta velocidade para encontrar e recortar os textos 
     * dos balões de mapa do InDrive (Azul para coleta, Verde para destino).
     */
    fun extractInDriveBalloonsSync(bitmap: Bitmap): InDriveBalloonsData {
        if (recognizer == null) return InDriveBalloonsData()
        
        try {
            val width = bitmap.width
            val height = bitmap.height
            val isLandscape = width > height
            
            // For a portrait 1080x2400 screen the scanned region is 1080x1800 starting at y = 120.
            // In landscape the left 20% is skipped.
            val regionLeft = if (isLandscape) (width * 0.20).toInt() else 0
            val regionTop = (height * 0.05).toInt()
            val regionWidth = width - regionLeft
            val regionHeight = (height * if (isLandscape) 0.85 else 0.75).toInt()

            if (regionWidth < 50 || regionHeight < 50) return InDriveBalloonsData()

            val pixels = IntArray(regionWidth * regionHeight)
            // The stride equals regionWidth, so pixels index as y * regionWidth + x, matching the
            // masks.
            bitmap.getPixels(pixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)

            val hsv = FloatArray(3)
            val maskBlue = BooleanArray(regionWidth * regionHeight)
            val maskGreen = BooleanArray(regionWidth * regionHeight)

            // Filtro de máscaras cromáticas em alta velocidade
            for (i in pixels.indices) {
                Color.colorToHSV(pixels[i], hsv)
                val h = hsv[0]
                val s = hsv[1]
                val v = hsv[2]

                // Filtro Azul (Coleta - Embarque) - Matiz: 200 a 230
                if (h in 200f..230f && s >= 0.40f && v >= 0.40f) {
                    maskBlue[i] = true
                }
                // Filtro Verde (Destino) - Matiz: 120 a 156
                else if (h in 120f..156f && s >= 0.50f && v >= 0.35f) {
                    maskGreen[i] = true
                }
            }

            // Agrupar pixels conexos em balões de mapa e ler os centros OCR
            val blueResult = extractPinBalloon(bitmap, maskBlue, regionLeft, regionTop, regionWidth, regionHeight, recognizer)
            val greenResult = extractPinBalloon(bitmap, maskGreen, regionLeft, regionTop, regionWidth, regionHeight, recognizer)

            // The text of each found balloon is joined, and this is empty when neither balloon was
            // found.
            val rawTextCombined = listOfNotNull(blueResult?.rawText, greenResult?.rawText).joinToString(" | ")

            Log.d(TAG, "🎯 [HSV-BALLOONS-INDRIVE] Azul(Emb): ${blueResult?.timeMin}m / ${blueResult?.distKm}km | Verde(Dest): ${greenResult?.timeMin}m / ${greenResult?.distKm}km")

            return InDriveBalloonsData(
                pickupTimeMin = blueResult?.timeMin ?: 0,
                pickupDistanceKm = blueResult?.distKm ?: 0.0,
                tripTimeMin = greenResult?.timeMin ?: 0,
                tripDistanceKm = greenResult?.distKm ?: 0.0,
                rawText = rawTextCombined
            )
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Falha na extração de balões inDrive: ${e.message}")
            return InDriveBalloonsData()
        }
    }

    /**
     * Calcula flood-fill BFS para achar massas de pixels conexos da cor específica.
     * Recorta o centro do balão na tela e lê o texto para extrair tempo e distância.
     */
    private fun extractPinBalloon(
        screen: Bitmap,
        mask: BooleanArray,
        offsetLeft: Int,
        offsetTop: Int,
        w: Int,
        h: Int,
        rec: TextRecognizer
    ): ParsedBalloon? {
        // Encontrar o centro de massa da maior região conexa dessa cor
        val center = findLargestComponentCenter(mask, w, h) ?: return null
        
        val absCenterX = offsetLeft + center.x
        val absCenterY = offsetTop + center.y

        // Dimensões do recorte centralizado no pin (entre 180x120 e 500x300 px)
        val boxW = (screen.width * 0.18f).toInt().coerceIn(180, 500)
        val boxH = (screen.height * 0.08f).toInt().coerceIn(120, 300)

        // If the screen is narrower than boxW, or shorter than boxH below, the coerce range is
        // empty and coerceIn throws outside this try. The caller's catch then returns empty data.
        val left = (absCenterX - boxW / 2).coerceIn(0, screen.width - boxW)
        // Deslocamos o recorte para cima em relação ao ponteiro (centro do pin), pois o texto fica acima do balão
        val top = (absCenterY - (boxH * 0.35f).toInt()).coerceIn(0, screen.height - boxH)

        var cropped: Bitmap? = null
        var scaled: Bitmap? = null
        try {
            cropped = Bitmap.createBitmap(screen, left, top, boxW, boxH)
            
            // Escala x2.5 do recorte para alavancar a assertividade do ML Kit OCR em fontes pequenas
            val scaleFactor = 2.5f
            val scaledW = (boxW * scaleFactor).toInt()
            val scaledH = (boxH * scaleFactor).toInt()
            scaled = Bitmap.createScaledBitmap(cropped, scaledW, scaledH, true)

            val inputImage = InputImage.fromBitmap(scaled, 0)
            val visionText = Tasks.await(rec.process(inputImage))
            val rawText = visionText.text.replace("\n", " ").trim()

            val timeMin = parseTimeFromText(rawText)
            val distKm = parseDistanceFromText(rawText)

            // A null here means neither value parsed, so a zero in the result means not found or
            // unreadable.
            return if (timeMin > 0 || distKm > 0.0) {
                ParsedBalloon(timeMin, distKm, rawText)
            } else {
                null
            }
        } catch (e: Exception) {
            return null
        } finally {
            if (cropped != null && cropped != screen) cropped.recycle()
            if (scaled != null && scaled != cropped && scaled != screen) scaled.recycle()
        }
    }

    private data class BalloonPoint(val x: Int, val y: Int)

    /**
     * Realiza BFS (busca em largura) para achar ilhas conexas no mapa,
     * ignorando números isolados muito pequenos ou ruídos dispersos.
     */
    private fun findLargestComponentCenter(mask: BooleanArray, w: Int, h: Int): BalloonPoint? {
        val visited = BooleanArray(mask.size)
        var maxArea = 0
        var bestX = -1
        var bestY = -1

        /**
         * Each index is enqueued at most once because it is marked visited before enqueueing, so
         * tail never exceeds mask.size.
         */
        val queueX = IntArray(mask.size)
        val queueY = IntArray(mask.size)

        /**
         * Neighbours two pixels away are tested without looking at the pixel between them, so mask
         * pixels with a one-pixel gap join the same component.
         */
        val dx = intArrayOf(-2, 2, 0, 0) // step de 2 em 2 para performance voraz
        val dy = intArrayOf(0, 0, -2, 2)

        /**
         * Seeds are sampled every 3 pixels, but the fill moves in steps of 2. A fill only reaches
         * pixels whose x and y parity matches its seed. So a blob seeded again at a different
         * parity is counted as a separate component, and area counts lattice points rather than
         * pixels.
         */
        for (y in 0 until h step 3) {
            for (x in 0 until w step 3) {
                val idx = y * w + x
                if (mask[idx] && !visited[idx]) {
                    // Reinicia a fila do BFS
                    var head = 0
                    var tail = 0
                    queueX[tail] = x
                    queueY[tail] = y
                    tail++
                    visited[idx] = true

                    // The sums are Long because area times a coordinate can exceed Int before the
                    // size check rejects the component.
                    var sumX = 0L
                    var sumY = 0L
                    var area = 0

                    while (head < tail) {
                        val cx = queueX[head]
                        val cy = queueY[head]
                        head++

                        area++
                        sumX += cx
                        sumY += cy

                        for (i in 0 until 4) {
                            val nx = cx + dx[i]
                            val ny = cy + dy[i]
                            if (nx in 0 until w && ny in 0 until h) {
                                val nIdx = ny * w + nx
                                if (mask[nIdx] && !visited[nIdx]) {
                                    visited[nIdx] = true
                                    queueX[tail] = nx
                                    queueY[tail] = ny
                                    tail++
                                }
                            }
                        }
                    }

                    // Aceitamos bolhas com tamanho mínimo para ser o texto do balão (e descartamos linhas / mapa muito grandes)
                    if (area in 30..8000 && area > maxArea) {
                        maxArea = area
                        bestX = (sumX / area).toInt()
                        bestY = (sumY / area).toInt()
                    }
                }
            }
        }

        return if (maxArea > 0) BalloonPoint(bestX, bestY) else null
    }

    /**
     * Extrai minutos do texto (ex: "1h 6min", "5 min", "16min", "**9**min")
     */
    private fun parseTimeFromText(rawText: String): Int {
        // "1h 6min" gives 66 and "1 hora 6 min" also gives 66. "5 min" gives 5, but "1h" with no
        // minutes does not match and gives 0.
        val pattern = Regex("(?:(\\d+)\\s*h(?:ora)?\\s*)?(\\d+)\\s*min", RegexOption.IGNORE_CASE)
        val match = pattern.find(rawText)
        if (match != null) {
            val h = match.groupValues[1].toIntOrNull() ?: 0
            val m = match.groupValues[2].toIntOrNull() ?: 0
            return h * 60 + m
        }
        return 0
    }

    /**
     * Extrai quilometragem em quilômetros do texto (ex: "17.6km", "553 m", "5,9 km")
     */
    private fun parseDistanceFromText(rawText: String): Double {
        // Kilometres are tried before metres, and a comma becomes a dot, so "5,9 km" gives 5.9.
        val patternKm = Regex("(\\d+[.,]?\\d*)\\s*km", RegexOption.IGNORE_CASE)
        val matchKm = patternKm.find(rawText)
        if (matchKm != null) {
            val kmStr = matchKm.groupValues[1].replace(",", ".")
            return kmStr.toDoubleOrNull() ?: 0.0
        }

        // The \b after m stops "5 min" from being read as metres. "553 m" gives 0.553.
        val patternM = Regex("(\\d+)\\s*m\\b", RegexOption.IGNORE_CASE)
        val matchM = patternM.find(rawText)
        if (matchM != null) {
            val mStr = matchM.groupValues[1]
            val meters = mStr.toDoubleOrNull() ?: 0.0
            return meters / 1000.0
        }

        return 0.0
    }

    /**
     * Extrai o texto completo e cru gerado pelo ML Kit OCR sobre o mapa do inDrive de forma síncrona.
     */
    fun extractInDriveBalloonsTextSync(bitmap: Bitmap): String {
        return extractInDriveBalloonsSync(bitmap).rawText
    }

    /**
     * Limpa texto extraído baseado em heurísticas por tipo de região.
     */
    private fun cleanExtractedText(text: String, label: String): String {
        return when (label) {
            "valor"               -> text.replace(Regex("[^R$0-9.,]"), "").trim()
            "nota_passageiro"     -> {
                // The first digit-separator-digits run, such as "4.95", is taken. With none, the
                // whole text is returned unchanged.
                val match = Regex("(\\d[.,]\\d{1,2})").find(text)
                match?.value ?: text
            }
            "tempo_embarque",
            "tempo_viagem"        -> text.replace(Regex("[^0-9]"), "").trim()
            "distancia_embarque",
            "distancia_viagem"    -> text.replace(Regex("[^0-9.,]"), "").trim()
            "partida_endereco",
            "destino_endereco",
            "card_completo",
            "uber_bottom_crop",
            "99_bottom_crop",
            "keeta_bottom_crop",
            "rappi_bottom_crop"   -> text.trim()
            else                  -> text.replace("\n", " ").trim()
        }
    }

    /**
     * Libera recursos do OCR.
     */
    fun release() {
        // Nothing resets recognizer, so later calls still go through to the closed client.
        recognizer?.close()
        Log.d(TAG, "🔒 OCR Processor liberado")
    }
}
