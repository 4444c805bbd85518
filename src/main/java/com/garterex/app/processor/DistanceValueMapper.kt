/*
 * Reads a match's first group, so "3,5" becomes 3.5; unparseable text gives null.
 */
package com.garterex.app.processor

import kotlin.text.MatchResult

internal object DistanceValueMapper : Function1<MatchResult, Double?> {
    override operator fun invoke(m: MatchResult): Double? = m.groupValues[1].replace(",", ".").toDoubleOrNull()
}
