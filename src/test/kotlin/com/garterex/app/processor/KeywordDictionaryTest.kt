/*
 * Checks that KeywordDictionary picks its lists from the default Locale at call time: Portuguese,
 * Spanish and US English each get their own lists. A locale with no list of its own, French here,
 * gets a shorter English set without US extras such as delivery and miles. The After hook restores
 * the saved locale so later tests keep theirs.
 */
package com.garterex.app.processor

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeywordDictionaryTest {
    private val saved = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(saved)

    @Test
    fun givesTheListsForTheDeviceLanguage() {
        Locale.setDefault(Locale("pt", "BR"))
        assertTrue(KeywordDictionary.getUberOfferKeywords().contains("aceitar"))
        assertTrue(KeywordDictionary.getIndriveAcceptedKeywords().contains("pedido aceito"))
        Locale.setDefault(Locale("es", "MX"))
        assertEquals(listOf("aceptar", "oferta", "nueva solicitud"), KeywordDictionary.getIndriveOfferKeywords())
        Locale.setDefault(Locale.US)
        assertTrue(KeywordDictionary.getDistanceMetrics().contains("miles"))
        assertTrue(KeywordDictionary.getUberOfferKeywords().contains("delivery"))
        Locale.setDefault(Locale.FRANCE)
        assertEquals(listOf("accept", "new request", "match", "tap to accept"), KeywordDictionary.getUberOfferKeywords())
        assertEquals(listOf("km", "mi"), KeywordDictionary.getDistanceMetrics())
    }
}
