/*
 * Checks that toFlutterMap renames fields to snake_case keys, marks a new ride DIRTY with no
 * deletion time, gives the platform its display name and leaves out the raw OCR text.
 */
package com.garterex.app.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class RideDataTest {
    @Test
    fun mapsTheRideForTheFlutterSide() {
        val ride = RideData(platform = Platform.LIGA_COOP, valor = 23.5, rideId = "r1", rawOcrText = "R$ 23,50", timestamp = 1000L)
        val map = ride.toFlutterMap()
        assertEquals("r1", map["ride_id"])
        assertEquals(1000L, map["created_at"])
        assertEquals("DIRTY", map["sync_status"])
        assertEquals("Liga-Coop", map["platform"])
        assertEquals(23.5, map["valor"])
        assertNull(map["deleted_at"])
        assertFalse(map.containsKey("rawOcrText"))
    }
}
