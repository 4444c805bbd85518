/*
 * Checks KeetaProcessor and RappiProcessor on hand-written offer lines and on screenshots of the
 * same lines read by OCR. Each offer has a price, a distance and time line, a pickup label with
 * its address, a delivery label with its address, and an action button. The tests also cover
 * missing parts, a dot as decimal separator, and screens that must give no ride.
 */
package com.garterex.app.processor

import com.garterex.app.drawScreen
import com.garterex.app.model.Platform
import com.garterex.app.ocr.OCRProcessor
import com.garterex.app.offMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class DeliveryProcessorsTest {
    private val ocr = OCRProcessor()
    /**
     * Keeta labels pickup with Coleta and delivery with Entrega até; the expected addresses are
     * the lines right after each label.
     */
    private val keeta = listOf(
        "R$ 9,50", "3,4 km • 25 min",
        "Coleta", "Restaurante Sabor, Rua Harmonia, 55",
        "Entrega até", "Rua Fradique Coutinho, 900", "Pegar pedido",
    )
    private val rappi = listOf(
        "R$ 14,00", "5,1 km • 32 min",
        "Retirada", "Mercado Central, Rua Augusta, 300",
        "Entrega", "Rua Oscar Freire, 1200", "Começar pedido",
    )

    @Test
    fun keetaReadsAnOfferFromItsLines() {
        val ride = KeetaProcessor(ocr).processFromText(keeta)!!
        assertEquals(Platform.KEETA, ride.platform)
        assertEquals(listOf(9.5, 3.4), listOf(ride.valor, ride.distanciaViagem))
        assertEquals(25, ride.tempoViagem)
        assertEquals("Restaurante Sabor, Rua Harmonia, 55", ride.partidaEndereco)
        assertEquals("Rua Fradique Coutinho, 900", ride.destinoEndereco)
        // The expected signature is built from price 9.5 and distance 3.4 around the fixed keeta
        // and Keeta_Moto parts.
        assertEquals("keeta_9.5_Keeta_Moto_3.4", ride.signature)
        // A leading GarteRex line makes the whole screen give null even though the full offer
        // follows.
        assertNull(KeetaProcessor(ocr).processFromText(listOf("GarteRex") + keeta))
        // With only price and distance, the pickup falls back to the text Coleta Keeta.
        assertEquals("Coleta Keeta", KeetaProcessor(ocr).processFromText(keeta.take(2))!!.partidaEndereco)
        // A dot as decimal separator, R$ 12.50, still reads as 12.5.
        assertEquals(12.5, KeetaProcessor(ocr).processFromText(listOf("R$ 12.50") + keeta.drop(1))!!.valor, 0.0)
    }

    @Test
    fun rappiReadsAnOfferFromItsLines() {
        val ride = RappiProcessor(ocr).processFromText(rappi)!!
        assertEquals(Platform.RAPPI, ride.platform)
        assertEquals(listOf(14.0, 5.1), listOf(ride.valor, ride.distanciaViagem))
        assertEquals(32, ride.tempoViagem)
        assertEquals("Mercado Central, Rua Augusta, 300", ride.partidaEndereco)
        assertEquals("Rua Oscar Freire, 1200", ride.destinoEndereco)
        // Without its price line the Rappi offer gives null.
        assertNull(RappiProcessor(ocr).processFromText(rappi.drop(1)))
        // A time of 2 h becomes 120 minutes, and price plus time alone is enough for a ride.
        assertEquals(120, RappiProcessor(ocr).processFromText(listOf("R$ 14,00", "2 h"))!!.tempoViagem)
        assertEquals(12.5, RappiProcessor(ocr).processFromText(listOf("R$ 12.50") + rappi.drop(1))!!.valor, 0.0)
        // Loja and Cliente also serve as pickup and delivery labels.
        val byLoja = RappiProcessor(ocr).processFromText(listOf("R$ 14,00", "Loja", "Mercado Central", "Cliente", "Rua Oscar Freire, 1200"))!!
        assertEquals(listOf("Mercado Central", "Rua Oscar Freire, 1200"), listOf(byLoja.partidaEndereco, byLoja.destinoEndereco))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bothReadAnOfferFromAScreenshot() {
        // The lines are drawn from 700 pixels down a phone-sized screen and must come back through
        // OCR with the same values.
        val keetaRide = offMainThread { KeetaProcessor(ocr).processScreenshot(drawScreen(1080, 2400, keeta, top = 700f, textSize = 44f)) }!!
        assertEquals(listOf(9.5, 3.4), listOf(keetaRide.valor, keetaRide.distanciaViagem))
        assertEquals("Rua Fradique Coutinho, 900", keetaRide.destinoEndereco)
        val rappiRide = offMainThread { RappiProcessor(ocr).processScreenshot(drawScreen(1080, 2400, rappi, top = 700f, textSize = 44f)) }!!
        assertEquals(listOf(14.0, 5.1), listOf(rappiRide.valor, rappiRide.distanciaViagem))
        assertEquals("Mercado Central, Rua Augusta, 300", rappiRide.partidaEndereco)
    }
}
