/*
 * Supplies keyword lists for spotting offer screens, accepted-ride screens, currencies and
 * distance units. Each getter reads Locale.getDefault().language on every call, so results follow
 * the current device language. Codes other than en, es and pt get a fallback list, which matches
 * the English one only for inDrive offers. Keywords are lowercase except in the currency list.
 */
package com.garterex.app.processor

import java.util.Locale

object KeywordDictionary {

    /**
     * The Portuguese and Spanish lists have four entries; English adds delivery and trip to the
     * fallback's four.
     */
    fun getUberOfferKeywords(): List<String> {
        val lang = Locale.getDefault().language
        return when (lang) {
            "en" -> listOf("accept", "new request", "match", "tap to accept", "delivery", "trip")
            "es" -> listOf("aceptar", "nueva solicitud", "ver oferta", "toca para aceptar")
            "pt" -> listOf("aceitar", "nova solicitação", "ver oferta", "toque para aceitar")
            else -> listOf("accept", "new request", "match", "tap to accept")
        }
    }

    fun getIndriveOfferKeywords(): List<String> {
        val lang = Locale.getDefault().language
        return when (lang) {
            "en" -> listOf("accept", "offer", "new request")
            "es" -> listOf("aceptar", "oferta", "nueva solicitud")
            "pt" -> listOf("aceitar", "oferta", "nova solicitação")
            else -> listOf("accept", "offer", "new request")
        }
    }

    /**
     * The list is the same for every locale; "MXN" and "COP" are codes, not symbols.
     */
    fun getCurrencySymbols(): List<String> {
        return listOf("R$", "$", "€", "£", "₱", "MXN", "COP")
    }

    /**
     * The fallback offers km and mi, while es and pt also list the single letter m.
     */
    fun getDistanceMetrics(): List<String> {
        val lang = Locale.getDefault().language
        return when (lang) {
            "en" -> listOf("mi", "miles", "ft", "feet", "km")
            "es" -> listOf("km", "kilómetros", "metros", "m")
            "pt" -> listOf("km", "quilômetros", "metros", "m")
            else -> listOf("km", "mi")
        }
    }

    /**
     * Several entries contain shorter ones, e.g. "a caminho" within "a caminho do passageiro", so
     * any text holding the longer phrase also holds the shorter.
     */
    fun getIndriveAcceptedKeywords(): List<String> {
        val lang = Locale.getDefault().language
        return when (lang) {
            "en" -> listOf(
                "cancel order", "arrived at location", "arrived", "on the way to passenger",
                "on the way", "chat with passenger", "call passenger", "order accepted",
                "ride in progress", "en route", "navigate to", "open navigation", "start route"
            )
            "es" -> listOf(
                "cancelar pedido", "llegué al lugar", "llegué", "en camino al pasajero",
                "en camino", "conversar con pasajero", "llamar al pasajero", "pedido aceptado",
                "viaje en curso", "en ruta", "navegar hasta", "abrir navegación", "iniciar ruta"
            )
            "pt" -> listOf(
                "cancelar pedido", "cheguei ao local", "cheguei no local", "a caminho do passageiro",
                "a caminho", "conversar com passageiro", "conversar com", "ligar para", 
                "chamar passageiro", "pedido aceito", "corrida em andamento", "em rota",
                "navegar até", "abrir navegação", "iniciar rota"
            )
            else -> listOf(
                "cancel order", "arrived", "on the way", "order accepted", "en route"
            )
        }
    }
}
