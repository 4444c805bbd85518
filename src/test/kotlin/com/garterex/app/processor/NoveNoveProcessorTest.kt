/*
 * Checks NoveNoveProcessor on 99 offers read from text lines, from an accessibility tree and from
 * a screenshot, under a pt-BR configuration. The offer lines hold category, price, passenger
 * rating with trip count, and the pickup time and distance with its address. They also hold the
 * trip time and distance with its address and the accept button. Further cases cover metres, a
 * missing trip count and screens that are no offer.
 */
package com.garterex.app.processor

import android.view.accessibility.AccessibilityNodeInfo
import com.garterex.app.drawScreen
import com.garterex.app.model.Platform
import com.garterex.app.ocr.OCRProcessor
import com.garterex.app.offMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class NoveNoveProcessorTest {
    private val processor = NoveNoveProcessor(OCRProcessor())
    /**
     * 4,92 • 230 is rating then trip count; each time line gives minutes and kilometres in
     * brackets, with its address on the next line.
     */
    private val offer = listOf(
        "99Pop", "R$ 18,90", "4,92 • 230",
        "4 min (1,1 km)", "Rua Vergueiro, 500 - Liberdade",
        "22 min (9,8 km)", "Avenida Brasil, 2000 - Jardins", "Aceitar",
    )

    @Test
    fun readsAnOfferFromItsLines() {
        val ride = processor.processFromText(offer)!!
        assertEquals(Platform.NOVENOVEPOP, ride.platform)
        assertEquals(18.9, ride.valor, 0.0)
        // The category keeps only Pop from 99Pop.
        assertEquals("Pop", ride.categoria)
        assertEquals(listOf(1.1, 9.8), listOf(ride.distanciaAteEmbarque, ride.distanciaViagem))
        assertEquals(listOf(4, 22), listOf(ride.tempoAteEmbarque, ride.tempoViagem))
        assertEquals(4.92, ride.notaPassageiro, 0.0)
        assertEquals(230, ride.corridasPassageiro)
        assertEquals("Rua Vergueiro, 500 - Liberdade", ride.partidaEndereco)
        assertEquals("Avenida Brasil, 2000 - Jardins", ride.destinoEndereco)
    }

    @Test
    fun readsTheAccessibilityTreeAndRemembersTheDistanceOfAPrice() {
        // Builds a root with one child per pair, each child carrying a com.taxis99 view id and its
        // text.
        fun tree(vararg nodes: Pair<String, String>) = AccessibilityNodeInfo.obtain().also { root ->
            nodes.forEach { (id, text) ->
                shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { viewIdResourceName = "com.taxis99:id/$id"; this.text = text })
            }
        }
        val screen = arrayOf("tv_price" to "R$ 41,30", "tv_category" to "99Pop", "tv_route_start" to "Rua Vergueiro, 500",
            "tv_route_end" to "Avenida Brasil, 2000", "tv_rating" to "★ 4,92", "tv_trips" to "230 corridas")
        // The rating loses its star and the trip count its word, while distance and time come from
        // their own nodes.
        val ride = processor.processFromNodes(tree(*screen, "tv_distance" to "9,8 km", "tv_time" to "22 min"))!!
        assertEquals(41.3, ride.valor, 0.0)
        assertEquals(9.8, ride.distanciaViagem, 0.0)
        assertEquals(22, ride.tempoViagem)
        assertEquals(4.92, ride.notaPassageiro, 0.0)
        assertEquals(230, ride.corridasPassageiro)
        assertEquals("Avenida Brasil, 2000", ride.destinoEndereco)

        // The same screen without distance or time nodes still gives 9.8 km on this processor
        // instance, which kept the distance seen with this price.
        assertEquals(9.8, processor.processFromNodes(tree(*screen))!!.distanciaViagem, 0.0)
        // A price node holding only a multiplier such as 1,8x gives no ride.
        assertNull(processor.processFromNodes(tree("tv_price" to "1,8x")))
    }

    @Test
    fun readsMetresAndNoTripCountFromAnAddress() {
        // A star line carries the rating alone, so the trip count stays 0, and 800 metros becomes
        // 0.8 km.
        val ride = processor.processFromText(listOf("99Pop", "R$ 18,90", "★ 4,92", "4 min (800 metros)") + offer.drop(4))!!
        assertEquals(0.8, ride.distanciaAteEmbarque, 0.0)
        assertEquals(4.92, ride.notaPassageiro, 0.0)
        assertEquals(0, ride.corridasPassageiro)
    }

    @Test
    fun filtersTheScreensThatAreNoOffer() {
        // Each of these gives null: a cgmp line, a price labelled Valor:, a price of R$ 5,50, an
        // offer with no time and distance lines, and an address line replaced by an advert.
        assertNull(processor.processFromText(listOf("cgmp") + offer))
        assertNull(processor.processFromText(listOf("Valor: R$ 18,90") + offer.drop(2)))
        assertNull(processor.processFromText(listOf("99Pop", "R$ 5,50") + offer.drop(2)))
        assertNull(processor.processFromText(offer.take(3) + listOf("Rua Vergueiro, 500", "Aceitar")))
        assertNull(processor.processFromText(offer.take(4) + "Clique e veja nossos postos" + offer.drop(5)))
        // RS is read as R$, and a 5,1x surge line in place of the rating does not stop the offer
        // from being read.
        assertEquals(12.5, processor.processFromText(listOf("99Pop", "RS 12,50", "5,1x") + offer.drop(3))!!.valor, 0.0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun readsAnOfferFromAScreenshot() {
        // Drawn from 1000 pixels down a 1080 by 2400 screen, the whole offer must survive OCR to
        // give the price and trip distance.
        val screen = drawScreen(1080, 2400, offer, top = 1000f, textSize = 44f)
        val ride = offMainThread { processor.processScreenshot(screen) }!!
        assertEquals(18.9, ride.valor, 0.0)
        assertEquals(9.8, ride.distanciaViagem, 0.0)
    }
}
