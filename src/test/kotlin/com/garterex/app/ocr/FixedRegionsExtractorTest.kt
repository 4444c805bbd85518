/*
 * Checks how FixedRegionsExtractor picks a screen mode from width and height, and how it scales
 * its named Uber regions to the screen size, each case giving its own set of region keys.
 */
package com.garterex.app.ocr

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FixedRegionsExtractorTest {
    @Test
    fun detectsTheModeAndScalesItsRegions() {
        assertEquals(ScreenMode.PORTRAIT, FixedRegionsExtractor.detectScreenMode(1080, 2400))
        assertEquals(ScreenMode.LANDSCAPE, FixedRegionsExtractor.detectScreenMode(1920, 1200))
        // 650 by 400 is wider than tall yet is reported as split screen, so the mode does not
        // follow the aspect ratio alone.
        assertEquals(ScreenMode.SPLIT_SCREEN, FixedRegionsExtractor.detectScreenMode(650, 400))

        val portrait = FixedRegionsExtractor.getUberRegions(1080, 2400)
        assertEquals(9, portrait.size)
        assertEquals(675f, portrait.getValue("valor").left, 0.01f)
        assertEquals(150f, portrait.getValue("valor").top, 0.01f)

        // 1920 by 1200 yields seven regions and 1000 by 600 yields nine, though both are wider
        // than tall.
        val tablet = FixedRegionsExtractor.getUberRegions(1920, 1200)
        assertEquals(setOf("card_completo", "categoria", "valor", "nota_passageiro", "partida_endereco", "destino_endereco", "botao_aceitar"), tablet.keys)
        assertEquals(1210f, tablet.getValue("valor").right, 0.01f)

        val landscape = FixedRegionsExtractor.getUberRegions(1000, 600)
        assertEquals(9, landscape.size)
        assertEquals(300f, landscape.getValue("valor").top, 0.01f)

        // 600 by 900 gets a different seven keys from the 1920 by 1200 set, with trip distance and
        // time in place of the two addresses.
        val split = FixedRegionsExtractor.getUberRegions(600, 900)
        assertEquals(setOf("card_completo", "botao_aceitar", "valor", "categoria", "distancia_viagem", "tempo_viagem", "nota_passageiro"), split.keys)
    }
}
