/*
 * Maps a screen's pixel width and height to named rectangles marking where ride fields sit, such
 * as value, category, passenger rating, addresses and the accept button. detectScreenMode
 * classifies the size by fixed thresholds and aspect ratio, and getUberRegions dispatches on that
 * mode. Each private builder then multiplies fixed coordinates from its own reference canvas by
 * per-axis scale factors. Everything lives in the companion with no stored state, so results
 * depend only on the width and height passed in. Key sets differ by layout: the tablet map omits
 * distance and time, and the split-screen map omits both addresses, so callers must treat any key
 * as possibly absent.
 */
package com.garterex.app.ocr

import android.graphics.RectF
import android.util.Log

/**
 * ================================================================
 * EXTRATOR COM REGIÕES FIXAS
 * ================================================================
 *
 * Modos de tela suportados:
 * - Portrait
 * - Landscape
 * - Tablets (card centralizado)
 * - Split-screen
 *
 * COMO FUNCIONA:
 * Usa coordenadas fixas sobre uma tela de referência (ex.: portrait 1200×1920)
 * e redimensiona proporcionalmente para qualquer tela.
 *
 * ================================================================
 */
class FixedRegionsExtractor {

    /**
     * Holds every function here, and there is no instance state, so callers never need a
     * FixedRegionsExtractor object.
     */
    companion object {

        /**
         * Split-screen is checked first, so a small window wins even when it is wide. 600×900
         * gives SPLIT_SCREEN, while 900×600 (width not under 700) falls through to the aspect
         * test, where 1.5 > 1.2 gives LANDSCAPE. A square 800×800 has aspect 1.0 and is PORTRAIT.
         */
        fun detectScreenMode(width: Int, height: Int): ScreenMode {
            // Converting both sides to float keeps the fraction; integer division would turn
            // 1080/2400 into 0.
            val aspect = width.toFloat() / height.toFloat()
            return when {
                width < 700 && height < 1000 -> ScreenMode.SPLIT_SCREEN
                aspect > 1.2f -> ScreenMode.LANDSCAPE
                else -> ScreenMode.PORTRAIT
            }
        }

        /**
         * Returned rectangles are in the same pixel space as the given width and height, and every
         * call logs the chosen mode and size under the GarteRex-Regions tag.
         */
        fun getUberRegions(screenWidth: Int, screenHeight: Int): Map<String, RectF> {
            val mode = detectScreenMode(screenWidth, screenHeight)
            Log.d("GarteRex-Regions", "📐 Modo: $mode | Tela: ${screenWidth}x${screenHeight}")
            return when (mode) {
                ScreenMode.PORTRAIT     -> getPortraitRegions(screenWidth, screenHeight)
                // Any landscape size at least 1200 wide takes the centered-card layout: 2400×1080
                // (aspect 2.22) gets tablet regions, while 1000×700 gets the plain landscape map.
                ScreenMode.LANDSCAPE    -> if (screenWidth >= 1200)
                                              getTabletCenteredRegions(screenWidth, screenHeight)
                                           else
                                              getLandscapeRegions(screenWidth, screenHeight)
                // The when is exhaustive over ScreenMode with no else branch, so adding an enum
                // value requires a new branch here before this compiles.
                ScreenMode.SPLIT_SCREEN -> getSplitScreenRegions(screenWidth, screenHeight)
            }
        }

        // ================================================================
        // MODO PORTRAIT (celular em pé)
        // Canvas base: 1200×1920
        // ================================================================
        private fun getPortraitRegions(w: Int, h: Int): Map<String, RectF> {
            // Each axis scales independently, so screens whose ratio differs from 1200:1920
            // stretch the boxes unevenly. For 1080×2400, sx = 0.9 and sy = 1.25, which turns valor
            // into 675,150 to 990,250.
            val sx = w / 1200f
            val sy = h / 1920f

            return mapOf(
                // Card completo
                "card_completo" to RectF(
                    10f  * sx, 80f  * sy,
                    1190f * sx, 1840f * sy
                ),
                // Botão azul Aceitar
                "botao_aceitar" to RectF(
                    900f  * sx, 1150f * sy,
                    1150f * sx, 1300f * sy
                ),
                // Valor R$ XX,XX (canto superior DIREITO)
                "valor" to RectF(
                    750f  * sx, 120f * sy,
                    1100f * sx, 200f * sy
                ),
                // Categoria UberX (lado ESQUERDO do valor)
                "categoria" to RectF(
                    50f  * sx, 120f * sy,
                    400f * sx, 200f * sy
                ),
                // Distância da viagem (km)
                "distancia_viagem" to RectF(
                    50f  * sx, 200f * sy,
                    350f * sx, 280f * sy
                ),
                // Tempo da viagem (min) — logo após a distância
                "tempo_viagem" to RectF(
                    400f * sx, 200f * sy,
                    700f * sx, 280f * sy
                ),
                // Nota do passageiro ★★★★★ (abaixo do valor)
                "nota_passageiro" to RectF(
                    750f  * sx, 200f * sy,
                    1000f * sx, 280f * sy
                ),
                // Endereço de partida
                "partida_endereco" to RectF(
                    100f  * sx, 380f * sy,
                    1100f * sx, 500f * sy
                ),
                // Endereço de destino
                "destino_endereco" to RectF(
                    100f  * sx, 500f * sy,
                    1100f * sx, 620f * sy
                )
            )
        }

        // ================================================================
        // MODO LANDSCAPE (celular deitado / dobrável aberto horizontal)
        // Canvas base: 1920×1200
        // ================================================================
        private fun getLandscapeRegions(w: Int, h: Int): Map<String, RectF> {
            // Reference canvas is 1920×1200. A 1600×900 screen gives sx ≈ 0.833 and sy = 0.75, so
            // botao_aceitar spans about 33,750 to 1567,885.
            val sx = w / 1920f
            val sy = h / 1200f

            return mapOf(
                "card_completo" to RectF(
                    10f   * sx, 80f   * sy,
                    1050f * sx, 1140f * sy
                ),
                "botao_aceitar" to RectF(
                    40f   * sx, 1000f * sy,
                    1880f * sx, 1180f * sy
                ),
                "valor" to RectF(
                    20f  * sx, 600f * sy,
                    500f * sx, 850f * sy
                ),
                "categoria" to RectF(
                    20f  * sx, 400f * sy,
                    500f * sx, 600f * sy
                ),
                "distancia_viagem" to RectF(
                    520f * sx, 600f * sy,
                    900f * sx, 750f * sy
                ),
                "tempo_viagem" to RectF(
                    520f * sx, 750f * sy,
                    900f * sx, 900f * sy
                ),
                "nota_passageiro" to RectF(
                    520f * sx, 400f * sy,
                    900f * sx, 600f * sy
                ),
                "partida_endereco" to RectF(
                    50f   * sx, 850f * sy,
                    1000f * sx, 1000f * sy
                ),
                "destino_endereco" to RectF(
                    50f   * sx, 950f * sy,
                    1000f * sx, 1150f * sy
                )
            )
        }

        // ================================================================
        // MODO TABLET
        // O card aparece CENTRALIZADO na tela.
        // Base: tela 1920×1200, card entre X=700..1220
        // ================================================================
        private fun getTabletCenteredRegions(w: Int, h: Int): Map<String, RectF> {
            val sx = w / 1920f
            val sy = h / 1200f

            // Coordenadas do card na tela de referência
            val cardLeft   = 700f * sx
            // Card bounds and padding scale with sx only. For 2560×1600, sx ≈ 1.333, giving
            // cardLeft ≈ 933, pad ≈ 13 and textRight ≈ 1613.
            val cardRight  = 1220f * sx
            val pad        = 10f * sx
            val textRight  = cardRight - pad   // limite direito dos textos

            // Unlike the other boxes, card_completo ignores the card bounds and covers the full
            // width from 300 reference units down to the screen bottom. The address boxes start at
            // 1.5 pads instead of one. This map has no distancia_viagem or tempo_viagem entries.
            return mapOf(
                // Card completo
                "card_completo" to RectF(
                    0f,        300f * sy,
                    w.toFloat(), h.toFloat()
                ),
                // Categoria: "UberX"
                "categoria" to RectF(
                    cardLeft + pad, 460f * sy,
                    textRight,      550f * sy
                ),
                // Valor: "R$ 42,50" — destaque grande
                "valor" to RectF(
                    cardLeft + pad, 540f * sy,
                    textRight,      660f * sy
                ),
                // Nota do passageiro ★★★★★: logo abaixo do R$
                "nota_passageiro" to RectF(
                    cardLeft + pad, 640f * sy,
                    textRight,      720f * sy
                ),
                // Endereço de partida
                "partida_endereco" to RectF(
                    cardLeft + pad * 1.5f, 720f  * sy,
                    textRight,             910f  * sy
                ),
                // Endereço de destino
                "destino_endereco" to RectF(
                    cardLeft + pad * 1.5f, 910f  * sy,
                    textRight,             1080f * sy
                ),
                // Botão Aceitar
                "botao_aceitar" to RectF(
                    cardLeft + pad, 1060f * sy,
                    textRight,      1170f * sy
                )
            )
        }

        // ================================================================
        // MODO SPLIT-SCREEN (janela pequena)
        // Resolução base: 600×900
        // ================================================================
        private fun getSplitScreenRegions(w: Int, h: Int): Map<String, RectF> {
            // Reference canvas is 600×900, so a 540×810 window scales both axes by 0.9.
            val sx = w / 600f
            val sy = h / 900f

            // Only seven keys here: with no partida_endereco or destino_endereco, address lookups
            // return null in this mode.
            return mapOf(
                "card_completo" to RectF(10f * sx, 80f * sy, 590f * sx, 860f * sy),
                "botao_aceitar" to RectF(20f * sx, 800f * sy, 580f * sx, 880f * sy),
                "valor" to RectF(10f * sx, 400f * sy, 580f * sx, 850f * sy),
                "categoria" to RectF(10f * sx, 300f * sy, 300f * sx, 400f * sy),
                "distancia_viagem" to RectF(10f * sx, 200f * sy, 300f * sx, 300f * sy),
                "tempo_viagem" to RectF(300f * sx, 200f * sy, 580f * sx, 300f * sy),
                "nota_passageiro" to RectF(300f * sx, 300f * sy, 580f * sx, 400f * sy)
            )
        }
    }
}
