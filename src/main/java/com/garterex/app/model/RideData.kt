/*
 * Holds one ride offer as an immutable value with sync bookkeeping fields, and flattens it into a
 * string-keyed map through toFlutterMap. Every field has a default, so callers can build a partial
 * record and fill in the rest with copy.
 */
package com.garterex.app.model

import java.util.UUID

/**
 * Each construction that omits rideId or operationId draws a fresh random UUID, so two records
 * built from equal values still differ in both ids. createdAt and updatedAt default to the
 * timestamp argument, which itself defaults to the clock at construction, and syncStatus starts as
 * DIRTY.
 */
data class RideData(
    val platform: Platform = Platform.UNKNOWN,
    val valor: Double = 0.0,
    val categoria: String = "",
    val distanciaViagem: Double = 0.0,
    val distanciaAteEmbarque: Double = 0.0,
    val tempoViagem: Int = 0,
    val tempoAteEmbarque: Int = 0,
    val notaPassageiro: Double = 0.0,
    val corridasPassageiro: Int = 0,
    val signature: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val screenshotPath: String? = null,
    val isAccepted: Boolean = false,
    val rawOcrText: String = "",
    val partidaEndereco: String = "",
    val destinoEndereco: String = "",
    val observacoes: String = "",
    val numParadas: Int = 0,
    val realizada: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val rideId: String = UUID.randomUUID().toString(),
    val userId: String = "",
    val createdAt: Long = timestamp,
    val updatedAt: Long = timestamp,
    val deletedAt: Long? = null,
    val syncStatus: String = "DIRTY",
    val operationId: String = UUID.randomUUID().toString(),
) {
    /**
     * Sync fields use snake_case keys and ride fields use camelCase. Platform is sent as its
     * displayName, null values stay null, and rawOcrText has no entry.
     */
    fun toFlutterMap(): Map<String, Any?> = mapOf(
        "ride_id" to rideId,
        "user_id" to userId,
        "created_at" to createdAt,
        "updated_at" to updatedAt,
        "deleted_at" to deletedAt,
        "sync_status" to syncStatus,
        "operation_id" to operationId,
        "platform" to platform.displayName,
        "valor" to valor,
        "categoria" to categoria,
        "distanciaViagem" to distanciaViagem,
        "distanciaAteEmbarque" to distanciaAteEmbarque,
        "tempoViagem" to tempoViagem,
        "tempoAteEmbarque" to tempoAteEmbarque,
        "notaPassageiro" to notaPassageiro,
        "corridasPassageiro" to corridasPassageiro,
        "signature" to signature,
        "timestamp" to timestamp,
        "screenshotPath" to screenshotPath,
        "isAccepted" to isAccepted,
        "partidaEndereco" to partidaEndereco,
        "destinoEndereco" to destinoEndereco,
        "observacoes" to observacoes,
        "numParadas" to numParadas,
        "realizada" to realizada,
        "latitude" to latitude,
        "longitude" to longitude,
    )
}
