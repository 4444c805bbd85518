/*
 * Checks the Platform lookups. Package names and display or enum names map to a platform, and
 * unknown inputs fall back to UNKNOWN. The monitored package list has ten entries, two of them for
 * NOVENOVEPOP.
 */
package com.garterex.app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class PlatformTest {
    @Test
    fun findsThePlatformForAPackageOrAName() {
        assertEquals(Platform.NOVENOVEPOP, Platform.fromPackage("com.taxis99"))
        assertEquals(Platform.NOVENOVEPOP, Platform.fromPackage("com.app99.driver"))
        assertEquals(Platform.UBER, Platform.fromPackage("com.ubercab.driver"))
        assertEquals(Platform.UNKNOWN, Platform.fromPackage("com.example.other"))
        assertEquals(Platform.LIGA_COOP, Platform.fromString("Liga-Coop"))
        assertEquals(Platform.LIGA_COOP, Platform.fromString("LIGA_COOP"))
        assertEquals(Platform.UNKNOWN, Platform.fromString("Particular"))
        val packages = Platform.getMonitoredPackages()
        assertEquals(10, packages.size)
        // The filter keeps list order, so the two 99 packages must appear in this order in the
        // monitored list.
        assertEquals(listOf("com.taxis99", "com.app99.driver"), packages.filter { Platform.fromPackage(it) == Platform.NOVENOVEPOP })
    }
}
