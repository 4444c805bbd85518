package com.garterex.app.model

/**
 * Enum de plataformas de transporte suportadas.
 *
 * packageName é o nome do pacote usado para reconhecer a plataforma.
 * Para a 99 existem dois pacotes monitorados.
 */
enum class Platform(val packageName: String, val displayName: String) {
    UBER("com.ubercab.driver", "Uber"),
    NOVENOVEPOP("com.taxis99", "99"),
    INDRIVE("sinet.startup.inDriver", "inDrive"),
    LIGA_COOP("br.com.ligacoop.motorista", "Liga-Coop"),
    URBAN_NORTE("br.com.urbannorte", "Urban Norte"),
    IFOOD("br.com.ifood.entregador", "iFood"),
    KEETA("com.keeta.rider", "Keeta"),
    RAPPI("com.rappi.storekeeper", "Rappi"),
    LALAMOVE("com.lalamove.global.driver.sea", "Lalamove"),
    UNKNOWN("", "Particular");

    companion object {
        /**
         * Order matters: the substring shortcuts run before the table lookup, and
         * "com.app99.driver" is matched only by the first check, since no entry holds it.
         */
        fun fromPackage(packageName: String): Platform {
            // Os dois pacotes da 99 (com.taxis99 e com.app99.driver) são a mesma plataforma.
            if (packageName.contains("taxis99", ignoreCase = true) ||
                packageName.contains("app99.driver", ignoreCase = true)
            ) return NOVENOVEPOP

            // iFood, Keeta e Rappi: qualquer pacote que contenha o nome
            if (packageName.contains("ifood", ignoreCase = true)) return IFOOD

            if (packageName.contains("keeta", ignoreCase = true)) return KEETA

            if (packageName.contains("rappi", ignoreCase = true)) return RAPPI

            return entries.firstOrNull {
                // UNKNOWN is skipped because every string contains the empty string, so it would
                // otherwise match any package.
                it.packageName.isNotEmpty() && packageName.contains(it.packageName, ignoreCase = true)
            } ?: UNKNOWN
        }

        /**
         * Aceita tanto o displayName quanto o name da constante
         * (ex.: "LIGA_COOP"), ignorando hífens, espaços e maiúsculas.
         */
        fun fromString(value: String): Platform {
            // For example, "Liga-Coop" and "liga coop" both become "ligacoop".
            val norm = value.replace("-", "").replace(" ", "").lowercase()
            // Variações de nome → plataforma
            if (norm.contains("urbano")) return URBAN_NORTE
            if (norm.contains("indrive")) return INDRIVE
            if (norm.contains("liga")) return LIGA_COOP
            if (norm.contains("particular")) return UNKNOWN
            return entries.firstOrNull {
                it.displayName.replace("-", "").replace(" ", "").lowercase() == norm ||
                it.name.replace("_", "").lowercase() == norm
            } ?: UNKNOWN
        }

        /**
         * UNKNOWN is left out because its package is empty. The 99 adds two packages, giving ten
         * packages for nine platforms.
         */
        fun getMonitoredPackages(): List<String> =
            entries.filter { it != UNKNOWN }.flatMap {
                // A 99 é monitorada pelos dois pacotes
                when (it) {
                    NOVENOVEPOP -> listOf(NOVENOVEPOP.packageName, "com.app99.driver")
                    else -> listOf(it.packageName)
                }
            }
    }
}
