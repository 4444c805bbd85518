/*
 * Walks RideStateDetector through sequences of screens, so each test depends on the state left by
 * the calls before it. Offers, navigation, acceptance text, offline screens and elapsed time move
 * it between IDLE, OFFER_DETECTED, ACCEPTED, IN_PROGRESS and DECLINED. forceState and reset set
 * the state directly. The last test checks the verdict of isValidRideScreen and its Portuguese
 * reason for several kinds of Uber screens.
 */
package com.garterex.app.processor

import com.garterex.app.model.Platform
import com.garterex.app.model.RideState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class RideStateDetectorTest {
    private val detector = RideStateDetector()
    private val uberOffer = listOf("UberX", "R$ 23,50", "5 min (1,2 km)", "Aceitar")

    @Test
    fun anOfferFollowedByNavigationIsAccepted() {
        assertEquals(RideState.OFFER_DETECTED, detector.detectState(uberOffer, Platform.UBER))
        // Navigation text after an offer moves the detector to ACCEPTED.
        assertEquals(RideState.ACCEPTED, detector.detectState(listOf("Ir para o embarque", "Navegar"), Platform.UBER))
        // Navigation while the ride goes on leaves the accepted state alone.
        assertEquals(RideState.IN_PROGRESS, detector.detectState(listOf("Navegar"), Platform.UBER))
        // detectState returned IN_PROGRESS, yet currentState stays ACCEPTED, so the returned value
        // and the stored state can differ.
        assertEquals(RideState.ACCEPTED, detector.currentState)
    }

    @Test
    fun anOfferGoneForOverThreeSecondsIsDeclinedThenAcceptedWithinFive() {
        val offer = listOf("99Pop", "R$ 18,90", "4 min (1,1 km)")
        assertEquals(RideState.OFFER_DETECTED, detector.detectState(offer, Platform.NOVENOVEPOP))
        // A screen without the offer keeps OFFER_DETECTED until more than three seconds have
        // passed.
        assertEquals(RideState.OFFER_DETECTED, detector.detectState(listOf("Mapa"), Platform.NOVENOVEPOP))
        // Sleeps 3.1 seconds, just past the three-second limit, so this test takes real time.
        Thread.sleep(3100)
        assertEquals(RideState.DECLINED, detector.detectState(listOf("Mapa"), Platform.NOVENOVEPOP))
        // Acceptance text soon after the decline turns it into ACCEPTED.
        assertEquals(RideState.ACCEPTED, detector.detectState(listOf("Corrida aceita", "Cheguei no embarque"), Platform.NOVENOVEPOP))
        detector.reset()
        // After reset, an arrival screen is reported as IN_PROGRESS while the stored state stays
        // IDLE.
        assertEquals(RideState.IN_PROGRESS, detector.detectState(listOf("Cheguei no embarque"), Platform.NOVENOVEPOP))
        assertEquals(RideState.IDLE, detector.currentState)
    }

    @Test
    fun anOfferDuringARideKeepsTheRideAndAnOfflineScreenResets() {
        detector.forceState(RideState.IN_PROGRESS)
        // An offer over a running ride is reported, and wasInProgressDuringOffer records that a
        // ride was under way.
        assertEquals(RideState.OFFER_DETECTED, detector.detectState(listOf("Oferecer R$ 30", "aceitar"), Platform.INDRIVE))
        assertTrue(detector.wasInProgressDuringOffer)
        // An offline screen returns the detector to IDLE.
        assertEquals(RideState.IDLE, detector.detectState(listOf("Você está offline"), Platform.INDRIVE))
        assertEquals(RideState.OFFER_DETECTED, detector.detectState(listOf("Pegar pedido", "R$ 9,50"), Platform.KEETA))
        // Uber offer lines given as URBAN_NORTE leave it IDLE, so the same text counts as an offer
        // for one platform and not another.
        assertEquals(RideState.IDLE, detector.detectState(uberOffer, Platform.URBAN_NORTE))

        detector.forceState(RideState.IN_PROGRESS)
        assertEquals(RideState.OFFER_DETECTED, detector.detectState(uberOffer, Platform.UBER))
        detector.forceState(RideState.DECLINED)
        // From DECLINED, navigation gives IN_PROGRESS and also stores it, unlike the ACCEPTED case
        // in the first test.
        assertEquals(RideState.IN_PROGRESS, detector.detectState(listOf("Navegar"), Platform.UBER))
        assertEquals(RideState.IN_PROGRESS, detector.currentState)
    }

    @Test
    fun validatesTheScreenWithItsReason() {
        // Joins validity and reason into one string so each case is a single comparison.
        fun reason(vararg nodes: String) = detector.isValidRideScreen(nodes.toList(), Platform.UBER).let { "${it.isValid} ${it.reason}" }
        // A screen with an accept button gets a different reason from one with only category and
        // price.
        assertEquals("true Tela válida (botão de ação presente)", reason(*uberOffer.toTypedArray()))
        assertEquals("true Tela válida", reason("UberX", "R$ 23,50"))
        assertEquals("false Offline ou no mapa ocioso", reason("Ficar online"))
        // Ride-in-progress, earnings, variable-wait, promotion and surge-map screens are each
        // rejected with their own reason.
        assertEquals("false Excluído: viagem ativa, navegação ou avaliação sem oferta sobreposta", reason("Iniciar viagem", "R$ 23,50"))
        assertEquals("false Excluído: tela administrativa sem botão de oferta", reason("Ganhos de hoje", "R$ 230,00"))
        assertEquals("false Ruído: tempo de espera variável sem preço", reason("Uber Flash", "5-10 min"))
        assertEquals("false Ruído: promoção ou surge estático (+R$)", reason("+R$ 5 nesta área"))
        assertEquals("false Ruído: tarifa dinâmica no mapa", reason("~R$ nesta área"))
        assertEquals("false Sem preço detectado na tela", reason("UberX"))
    }
}
