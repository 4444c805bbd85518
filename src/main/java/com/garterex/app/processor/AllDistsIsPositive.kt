/*
 * Predicate object that accepts only distances strictly greater than zero.
 */
package com.garterex.app.processor

internal object AllDistsIsPositive : Function1<Double, Boolean> {
    override fun invoke(distance: Double): Boolean = distance > 0
}
