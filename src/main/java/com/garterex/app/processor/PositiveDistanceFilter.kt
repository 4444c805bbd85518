/*
 * Keeps only distances above zero, rejecting 0.0 and negative values.
 */
package com.garterex.app.processor

internal object PositiveDistanceFilter : Function1<Double, Boolean> {
    override operator fun invoke(it: Double): Boolean = it > 0.0
}
