/*
 * Lists the stages a ride passes through, from idle to completed.
 */
package com.garterex.app.model

enum class RideState {
    IDLE,
    OFFER_DETECTED,
    ACCEPTED,
    DECLINED,
    IN_PROGRESS,
    COMPLETED
}
