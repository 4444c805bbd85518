/*
 * Holds one analysis outcome: optional ride data, state, confidence, screenshot flag.
 */
package com.garterex.app.model

data class ScreenAnalysisResult(
    val rideData: RideData?,
    val state: RideState,
    val confidence: Float = 0f,
    val screenshotSaved: Boolean = false,
)
