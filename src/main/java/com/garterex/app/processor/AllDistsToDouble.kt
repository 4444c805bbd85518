package com.garterex.app.processor

/** Converte o primeiro grupo do match (distância com vírgula ou ponto) em Double. */
internal object AllDistsToDouble : Function1<MatchResult, Double?> {
    /**
     * A decimal comma is accepted: "3,5" gives 3.5, and unparsable text gives null.
     */
    override fun invoke(match: MatchResult): Double? = 
        match.groupValues[1].replace(",", ".").toDoubleOrNull()
}
