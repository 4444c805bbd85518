/*
 * Checks UberProcessor under pt-BR on text lines and on drawn screenshots. The offer lines give
 * category, price, rating with trip count, and the pickup time and distance with its address. They
 * also give the trip time and distance with its address and the accept button. Other cases cover
 * rejected screens, the lowest accepted price, surge lines, misread currency, stop counts, prices
 * without separators, and the price region read when the whole card gives no offer.
 */
package com.garterex.app.processor

import android.graphics.Canvas
import android.graphics.Paint
import com.garterex.app.drawScreen
import com.garterex.app.model.Platform
import com.garterex.app.ocr.OCRProcessor
import com.garterex.app.offMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class UberProcessorTest {
    private val processor = UberProcessor(OCRProcessor())
    private val offer = listOf(
        "UberX", "R$ 23,50", "★ 4,95 (120)",
        "5 min (1,2 km)", "Rua Augusta, 100 - Consolação",
        "18 min (7,4 km)", "Avenida Paulista, 1000 - Bela Vista", "Aceitar",
    )

    @Test
    fun readsAnOfferFromItsLines() {
        val ride = processor.processFromText(offer)!!
        assertEquals(Platform.UBER, ride.platform)
        assertEquals(23.5, ride.valor, 0.0)
        assertEquals("UberX", ride.categoria)
        assertEquals(listOf(1.2, 7.4), listOf(ride.distanciaAteEmbarque, ride.distanciaViagem))
        assertEquals(listOf(5, 18), listOf(ride.tempoAteEmbarque, ride.tempoViagem))
        assertEquals(4.95, ride.notaPassageiro, 0.0)
        assertEquals(120, ride.corridasPassageiro)
        assertEquals("Rua Augusta, 100 - Consolação", ride.partidaEndereco)
        assertEquals("Avenida Paulista, 1000 - Bela Vista", ride.destinoEndereco)
        // The signature is the hexadecimal hash code of platform, price and category joined by
        // underscores.
        assertEquals("UBER_23.5_UberX".hashCode().toString(16), ride.signature)
    }

    @Test
    fun filtersTheScreensThatAreNoOffer() {
        // Each gives null: a labelled Valor: price with an hourly rate, a CGMP line, a price of R$
        // 4,90, and an earnings screen. Since R$ 5,00 passes, the lowest accepted price lies
        // between them.
        assertNull(processor.processFromText(listOf("Valor: R$ 30,00", "R$/hora 45") + offer.drop(2)))
        assertNull(processor.processFromText(listOf("CGMP") + offer))
        assertNull(processor.processFromText(listOf("UberX", "R$ 4,90") + offer.drop(2)))
        assertEquals(5.0, processor.processFromText(listOf("UberX", "R$ 5,00") + offer.drop(2))!!.valor, 0.0)
        assertNull(processor.processFromText(listOf("Ganhos da semana", "R$ 230,00")))
    }

    @Test
    fun dropsSurgeLinesAndMendsTheMisreadCurrency() {
        // RS 12,50 reads as 12.5. The 1,5x line with its own time and distance is dropped, so the
        // pickup distance comes from the next time line, 1,2 km.
        val ride = processor.processFromText(listOf("UberX", "RS 12,50", "1,5x 2 min (0,5 km)") + offer.drop(3))!!
        assertEquals(12.5, ride.valor, 0.0)
        assertEquals(1.2, ride.distanciaAteEmbarque, 0.0)
        // A 2 paradas line before the button sets the stop count to 2.
        assertEquals(2, processor.processFromText(offer.dropLast(1) + listOf("2 paradas", "Aceitar"))!!.numParadas)
    }

    @Test
    fun readsPricesWithoutSeparatorsAndKeepsStreetsWithShortWords() {
        // R$ 1960 with no separator reads as 19.6, while R$ 120 stays 120.0, so the two are read
        // differently.
        assertEquals(19.6, processor.processFromText(listOf("UberX", "R$ 1960") + offer.drop(2))!!.valor, 0.0)
        assertEquals(120.0, processor.processFromText(listOf("UberX", "R$ 120") + offer.drop(2))!!.valor, 0.0)
        // Short words such as Minas do not keep the street line from being taken as the pickup
        // address.
        val ride = processor.processFromText(offer.take(4) + "Rua Minas Gerais, 100 - Higienópolis" + offer.drop(5))!!
        assertEquals("Rua Minas Gerais, 100 - Higienópolis", ride.partidaEndereco)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun readsAnOfferFromAScreenshot() {
        // The star line is left out of the drawn screen; the rest goes through OCR.
        val screen = drawScreen(1080, 2400, offer.filter { !it.startsWith("★") }, top = 120f, textSize = 52f)
        val ride = offMainThread { processor.processScreenshot(screen) }!!
        assertEquals(23.5, ride.valor, 0.0)
        assertEquals(7.4, ride.distanciaViagem, 0.0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun readsThePriceRegionWhenTheWholeCardGivesNoOffer() {
        // The card area holds only Moto Aceitar. The price is drawn apart at x 700, y 220, inside
        // the valor region that starts at x 675 and y 150 for this size, so the ride must come
        // from that region.
        val screen = drawScreen(1080, 2400, listOf("Moto Aceitar"), top = 20f, textSize = 52f)
        Canvas(screen).drawText("R$ 23,50", 700f, 220f, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 52f })
        assertEquals(23.5, offMainThread { processor.processScreenshot(screen) }!!.valor, 0.0)
    }
}
