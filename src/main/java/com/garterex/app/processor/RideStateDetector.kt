/*
 * Turns the text of captured screen nodes into a ride state for one driver platform, and
 * separately checks whether a screen is fit to be processed as a ride offer. The companion holds
 * the keyword lists and hasOfferButtonOrPattern, which the public entry points and every
 * per-platform detector share. detectState joins and lowercases the nodes, sends idle or offline
 * screens straight to IDLE, then hands off to a per-platform detector that moves currentState
 * through updateState. lastStateChangeTime drives the 3-second offer-vanish and 5-second declined
 * windows, and wasInProgressDuringOffer lets the Uber, 99 and inDrive detectors fall back to
 * IN_PROGRESS after an offer seen mid-trip. isValidRideScreen reads no instance state and only
 * runs ordered text gates.
 */
package com.garterex.app.processor

import android.util.Log
import com.garterex.app.model.Platform
import com.garterex.app.model.RideState

/**
 * Detector de Estados de Corrida
 */
class RideStateDetector {
    
    /**
     * Everything here is held once per process and uses no detector instance, so
     * hasOfferButtonOrPattern can be called without a RideStateDetector; all lists are matched as
     * lowercase substrings of already lowercased text.
     */
    companion object {
        private const val TAG = "GarteRex-StateDetect"
        
        // === CATEGORIAS DE UBER (imutáveis para validação de categoria) ===
        private val UBER_CATEGORIES = listOf(
            // Marcas e nomes específicos (mais longos primeiro para evitar colisão)
            "uber black bag", "black bag", "uber black", "uber bag", "uber pet", "uber teen",
            "uber flash moto", "uber flash", "uber moto", "uber direct", "uber green", "uber vip",
            "uber business", "uber exclusivo", "uber elite", "uber envios", "uber entregas", "uberx", "comfort",
            // Componentes individuais
            "black", "flash moto", "flash", "moto", "direct", "green",
            "bag", "pet", "teen", "adolescente", "elite", "vip", "business", "exclusivo",
            "entregas", "envios",
            // Outros indicadores
            "prioridade", "reserva"
        )
        
        // === PALAVRAS-CHAVE DE OFERTA (Uber e inDrive vêm do KeywordDictionary) ===
        val UBER_OFFER_KEYWORDS: List<String>
            get() = KeywordDictionary.getUberOfferKeywords()
        /**
         * Matched by plain substring, so short entries such as "vamos", "pegar" or "receber" hit
         * anywhere in the joined screen text, not only on a button; one hit alone is enough for
         * hasOfferButtonOrPattern to report an offer on the 99 platform.
         */
        val NOVENOVE_OFFER_KEYWORDS = listOf(
            "aceitar", "deslize para aceitar", "nova corrida", "chamada", "receber", "recusar",
            "descarte", "ignorar", "toque para aceitar", "escolher", "aceitar por", "aceitar por r$",
            "negocia", "solicitações", "solicitacoes", "selecionar", "começar", "vamos", "pegar",
            "aceitar pedido entrega food", "entrega carro empresas", "entrega carro", "entrega moto",
            "99entrega moto"
        )
        /**
         * Like the Uber list, each read calls KeywordDictionary, so the list used is whatever that
         * call returns at the moment of matching.
         */
        val INDRIVE_OFFER_KEYWORDS: List<String>
            get() = KeywordDictionary.getIndriveOfferKeywords()
        /**
         * This list and the Keeta, Rappi and Lalamove lists are read only by
         * hasOfferButtonOrPattern; for those platforms it is the only way an offer can be
         * detected, because detectDeliveryState has no price or category test.
         */
        val IFOOD_OFFER_KEYWORDS = listOf(
            "aceitar", "aceitar rota", "aceitar pedido", "entregar", "rota", "escolher",
            "começar", "vamos", "pegar", "selecionar"
        )
        val KEETA_OFFER_KEYWORDS = listOf(
            "pegar", "pegar pedido", "aceitar", "aceitar pedido", "pegar rota", "começar",
            "vamos", "selecionar"
        )
        val RAPPI_OFFER_KEYWORDS = listOf(
            "começar", "começar pedido", "aceitar", "aceitar pedido", "pegar", "vamos", "selecionar"
        )
        val LALAMOVE_OFFER_KEYWORDS = listOf(
            "aceitar", "pegar", "começar", "vamos", "pedido", "entregar", "rota", "selecionar"
        )

        // Categorias reconhecidas de corrida 99 (nomes reais da tela)
        val NOVENOVE_CATEGORIES = listOf(
            "99pop", "pop express", "pop", "plus", "99plus", "negocia",
            "entrega carro empresas", "entrega carro",
            "99moto", "moto", "99entrega moto", "entrega moto"
        )
        
        // Categorias reconhecidas de corrida inDrive (padrão comfort/pop)
        private val INDRIVE_CATEGORIES = listOf(
            "comfort", "comum", "entregas", "entrega", "padrão", "padrao"
        )
        
        // === PALAVRAS-CHAVE DE CORRIDA ACEITA ===
        private val NAVIGATION_KEYWORDS = listOf(
            "navegando", "navegar", "ir para o embarque", "iniciar viagem",
            "cheguei", "finalizar", "cancelar viagem", "tempo estimado",
            "buscando passageiro", "ir para"
        )

        /**
         * Combined with NAVIGATION_KEYWORDS only for Uber; the trailing space in "iniciar " keeps
         * it from matching when the word is glued to the next characters, but it still matches
         * "iniciar viagem" and similar.
         */
        private val UBER_ACCEPTED_KEYWORDS = listOf(
            "navegar", "agenda de viagens", "iniciar ", "partida", "chegada",
            "quer cancelar a viagem?", "cancelar viagem", "continuar viagem",
            "encontro com", "a caminho do passageiro", "encontra-se em"
        )

        /**
         * Read with NAVIGATION_KEYWORDS by detectNoveNoveState and by the 99 branch of
         * isValidRideScreen.
         */
        private val NOVENOVE_ACCEPTED_KEYWORDS = listOf(
            "corrida aceita", "cheguei no embarque", "carregando...",
            "toque para ver mais detalhes da corrida", "enviar mensagem", "cancelar corrida"
        )

        /**
         * Used only by detectIndriveState; broad entries such as "a caminho" or "conversar com"
         * make almost any in-trip inDrive screen count as navigation.
         */
        private val INDRIVE_ACCEPTED_KEYWORDS = listOf(
            "cancelar pedido", "cheguei ao local", "cheguei no local",
            "a caminho do passageiro", "a caminho", "conversar com passageiro",
            "conversar com", "ligar para", "chamar passageiro", "pedido aceito",
            "corrida em andamento", "em rota", "navegar até", "abrir navegação",
            "iniciar rota"
        )
        
        // === PADRÕES DE RUÍDO (surge/promoção) ===
        private val SURGE_NOISE = listOf(
            "+r$", "+ r$", "~r$"
        )
        
        // === PALAVRAS-CHAVE DE EXCLUSÃO CRÍTICA (Viagem Ativa / Navegação) ===
        val CRITICAL_EXCLUSION_KEYWORDS = listOf(
            // Navegação
            "vire à", "vire à direita", "vire à esquerda", "siga em frente",
            "faça uma curva", "pegue a alça",
            // Viagem ativa
            "a caminho do passageiro", "chegar em", "iniciar corrida",
            "passageiro esperando", "em rota para destino",
            "interromper novas solicitações",
            // Comunicação ativa e atendimento
            "encontro com", "consultar preferências", "registro de viagens", "u-código",
            // Botões de ação / Controle da Viagem
            "iniciar comfort", "iniciar uberx", "iniciar black", "iniciar flash", 
            "iniciar viagem", "iniciar corrida", "iniciar uber", "iniciar moto",
            "encerrar comfort", "encerrar uberx", "encerrar black", "encerrar flash", 
            "encerrar viagem", "encerrar corrida", "encerrar uber", "encerrar moto",
            "próxima parada", "proxima parada", "ir para próxima parada", 
            "ir para proxima parada", "ir para a próxima parada",
            // Botões de Deslize / Confirmação
            "deslize para iniciar", "deslize para encerrar", "deslize para confirmar",
            "deslize para chegar",
            // Avaliações / Resumos / Meta
            "avaliar passageiro", "avaliar o passageiro", "como foi o usuário",
            "como foi o passageiro", "enviar avaliação", "problema com o passageiro",
            "avaliar o motorista", "avaliar motorista", "avaliar usuário",
            "avaliar usuario", "como foi a viagem?", "resumo & meta", "eficiência", 
            "metas do período", "idl (lucro/km)", "ganho / hr", "lucro / hr", 
            "iniciar turno", "tempo trabalhado", "lucro líquido", "lucro liquido",
            "valor líquido", "valor liquido", "valor bruto", "valores gastos",
            "distância percorrida", "distancia percorrida", "despesas diversas",
            "registros de corridas", "registros de corrida",
            // Painéis, Apps e Atalhos de Menu
            "faturamento por hora", "histórico de corridas", "historico de corridas", "saldo", "repasse",
            "carteira", "resumo de ganhos", "garterex", "cgmp", "metas",
            "métricas", "metricas", "copiloto", "ajustes", "painel"
        )

        // === PALAVRAS-CHAVE DE EXCLUSÃO GERAL (Menus / Ajuda / Resumos administrativos) ===
        private val GENERAL_EXCLUSION_KEYWORDS = listOf(
            // Resumos / Administração
            "concluída", "concluído", "ganhos", "extrato", "histórico", 
            "detalhes da viagem", "sua viagem", "ganhou", "ganhos de hoje", "ganhos da viagem",
            // Suporte / Menus
            "ajuda com esta viagem", "obter ajuda", "central de ajuda", "precisa de ajuda?",
            "descubra", "oportunidades", "promoções", "promoção", "novidade", "novidades", "ficar offline", "ficar online",
            // Status e Benefícios
            "taxa de aceitação", "taxa de aceitacao", "taxa de cancelamento", "uber pro", "missão", "missao", "recompensas"
        )

        /**
         * Built once when the companion is initialised by concatenating the two lists; the
         * detectors use it to block non-button offers, while isValidRideScreen checks the two
         * halves separately so it can report different reasons.
         */
        val ALL_EXCLUSIONS = CRITICAL_EXCLUSION_KEYWORDS + GENERAL_EXCLUSION_KEYWORDS
        
        /**
         * Verifica se os nós contêm um botão de oferta interativo ou padrões fortes de detalhes de oferta.
         */
        fun hasOfferButtonOrPattern(fullText: String, platform: Platform): Boolean {
            // Lowercased again even though detectState already lowercases, so direct callers such
            // as isValidRideScreen and the per-platform detectors get the same case-insensitive
            // match.
            val lowerText = fullText.lowercase()
            // Remove "aceitação"/"aceitável" para que não casem com a palavra-chave "aceitar".
            // Na Uber também remove a frase "interromper novas solicitações".
            val cleanText = lowerText
                .replace("aceitação", "")
                .replace("aceitacao", "")
                .replace("aceitável", "")
                .replace("aceitavel", "")
                .run {
                    // Only Uber strips the "interromper ... solicitações" phrases; on 99 the
                    // remaining "solicitações" would still hit the "solicitações" keyword.
                    if (platform == Platform.UBER) {
                        this.replace("interromper novas solicitações", "")
                            .replace("interromper novas solicitacoes", "")
                            .replace("interromper nova solicitação", "")
                            .replace("interromper nova solicitacao", "")
                    } else {
                        this
                    }
                }
            
            // Checar palavras-chave de oferta por plataforma
            val exactKeywords = when (platform) {
                // Each branch picks the exact list for the platform; any platform without a branch
                // gets an empty list and, outside 99, always yields false.
                Platform.UBER -> UBER_OFFER_KEYWORDS
                Platform.NOVENOVEPOP -> NOVENOVE_OFFER_KEYWORDS
                Platform.INDRIVE -> INDRIVE_OFFER_KEYWORDS
                Platform.IFOOD -> IFOOD_OFFER_KEYWORDS
                Platform.KEETA -> KEETA_OFFER_KEYWORDS
                Platform.RAPPI -> RAPPI_OFFER_KEYWORDS
                Platform.LALAMOVE -> LALAMOVE_OFFER_KEYWORDS
                else -> emptyList()
            }
            
            // A single substring hit decides; no price is required here, so a keyword alone makes
            // the screen count as an offer for every platform with a list.
            if (exactKeywords.any { cleanText.contains(it) }) {
                return true
            }
            
            // Fallback da 99: preço combinado com categoria ou tempo/distância de entrega
            if (platform == Platform.NOVENOVEPOP) {
                // Only the literal "r$" is looked for here, so a currency symbol followed by
                // anything, digits or not, counts as a price.
                val hasPrice = cleanText.contains("r$")
                val hasCategory = NOVENOVE_CATEGORIES.any { cleanText.contains(it) }
                // Matches a delivery estimate such as "12 min (3,4 km)": digits, "min", then a
                // parenthesised decimal with comma or dot before "km"; "12 min (3 km)" does not
                // match because the distance needs a decimal part.
                val hasDeliveryTime = Regex("""\d+\s*min\s*\(\d+[,.]\d+\s*km\)""", RegexOption.IGNORE_CASE).containsMatchIn(cleanText)
                
                // Price alone is not enough: "r$ 15,00" with "99pop" or with "8 min (2.5 km)"
                // passes, while a bare price on a map screen falls through to false.
                if (hasPrice && (hasCategory || hasDeliveryTime)) {
                    return true
                }
            }

            // Reached when no keyword matched and, for 99, the price-plus-category or
            // price-plus-delivery-time pair is missing.
            return false
        }
    }
    
    // Estado atual interno
    @Volatile private var lastStateChangeTime: Long = 0
    /**
     * Set when an offer arrives while the state is IN_PROGRESS or ACCEPTED; cleared on a new offer
     * from IDLE, on every ACCEPTED or return-to-IN_PROGRESS transition, and by reset.
     */
    @Volatile var wasInProgressDuringOffer: Boolean = false
        private set
    /**
     * Changed only through updateState, forceState and reset; every field is volatile on its own,
     * but a detector call reads and writes several of them in sequence.
     */
    @Volatile var currentState: RideState = RideState.IDLE
        private set
    
    @Volatile private var lastOfferSignature: String = ""
    /**
     * Written only when the Uber detector reaches ACCEPTED and never cleared by reset; its initial
     * 0 makes the 30-second window look long expired, so the first Uber navigation screen from
     * IDLE is allowed to count as an acceptance.
     */
    @Volatile private var lastAcceptedTime: Long = 0
    
    /**
     * Detecta o estado atual da corrida ou menu baseado nos nós capturados.
     */
    fun detectState(nodes: List<String>, platform: Platform): RideState {
        // Nodes are joined with a single space so phrases split across two adjacent nodes can
        // still match, e.g. "deslize para" and "aceitar" become "deslize para aceitar".
        val fullText = nodes.joinToString(" ").lowercase()
        // Computed before the idle check so an offer dialog drawn over an offline or promotions
        // map is not thrown away.
        val containsExactButton = hasOfferButtonOrPattern(fullText, platform)
        
        // Se estiver offline ou no mapa ocioso/hotspots atrelados sem diálogo de oferta na tela
        if (fullText.contains("ficar online") || fullText.contains("alta demanda") || fullText.contains("descubra as oportunidades") || fullText.contains("descubra") || fullText.contains("oportunidades") || fullText.contains("promoções") || fullText.contains("promoção") || fullText.contains("você está offline") || fullText.contains("voce esta offline") || fullText.contains("desconectado") || fullText.contains("desconectada")) {
            // Only returns IDLE when no offer is visible; with an offer button present the
            // per-platform detector runs as usual despite the idle words.
            if (!containsExactButton) {
                if (currentState != RideState.IDLE) {
                    Log.d(TAG, "📴 Motorista offline ou no mapa ocioso/promoções detectado. Resetando para IDLE.")
                    updateState(RideState.IDLE)
                }
                return RideState.IDLE
            }
        }

        // Delivery platforms share one detector that differs only in the keyword list picked
        // inside hasOfferButtonOrPattern.
        return when (platform) {
            Platform.UBER -> detectUberState(fullText, nodes)
            Platform.NOVENOVEPOP -> detectNoveNoveState(fullText, nodes)
            Platform.INDRIVE -> detectIndriveState(fullText, nodes)
            Platform.IFOOD -> detectDeliveryState(fullText, nodes, Platform.IFOOD)
            Platform.KEETA -> detectDeliveryState(fullText, nodes, Platform.KEETA)
            Platform.RAPPI -> detectDeliveryState(fullText, nodes, Platform.RAPPI)
            Platform.LALAMOVE -> detectDeliveryState(fullText, nodes, Platform.LALAMOVE)
            else -> {
                Log.d(TAG, "⚠️ Plataforma ${platform.displayName} sem detector específico")
                RideState.IDLE
            }
        }
    }
    
    /**
     * Detector inteligente para a plataforma Uber.
     */
    private fun detectUberState(fullText: String, nodes: List<String>): RideState {
        // Remover palavras que estragam a detecção
        val cleanText = fullText.replace("interromper novas solicitações", "")
            .replace("interromper novas solicitacoes", "")
            .replace("interromper nova solicitação", "")
            .replace("interromper nova solicitacao", "")
            .replace("aceitação", "")
            .replace("aceitacao", "")
            .replace("aceitável", "")
            .replace("aceitavel", "")
        
        // Ruídos de tarifa dinâmica (surge) no mapa
        val hasNoise = SURGE_NOISE.any { cleanText.contains(it) }
        
        val hasOfferKeyword = UBER_OFFER_KEYWORDS.any { cleanText.contains(it) }
        // Any "r$" counts, including the "+r$" and "~r$" surge labels, which is why the category
        // path below also requires !hasNoise.
        val hasPrice = cleanText.contains("r$")
        // Substring matching means short entries hit inside longer words, e.g. "moto" inside
        // "motorista" or "pet" inside "competição", so a screen with a price and such a word
        // counts as having a category.
        val hasCategory = UBER_CATEGORIES.any { cleanText.contains(it) }
        
        // Detecção de Oferta
        val isOffer = (hasOfferKeyword && hasPrice) || (hasPrice && hasCategory && !hasNoise)
        
        // Telas de exclusão (viagem ativa, menus, resumos)
        val hasExclusion = ALL_EXCLUSIONS.any { cleanText.contains(it) }
        
        // Verifica se há botão de ação/padrões de oferta na tela (mesmo se houver palavras de exclusão de viagem ativa)
        if (hasOfferButtonOrPattern(cleanText, Platform.UBER)) {
            // This check comes before the exclusion test on purpose, so an offer card shown over
            // an active trip or a menu still wins.
            Log.i(TAG, "🚕 Oferta Uber prioritária detectada: botão/padrão presente.")
            updateState(RideState.OFFER_DETECTED)
            return RideState.OFFER_DETECTED
        }
        
        // Offers found only by price and category are suppressed on any exclusion screen, e.g. "r$
        // 20,00" with "uberx" on an earnings summary containing "ganhos" stays out.
        if (isOffer && !hasExclusion) {
            Log.i(TAG, "🚕 Oferta Uber detectada: keyword=$hasOfferKeyword price=$hasPrice category=$hasCategory")
            updateState(RideState.OFFER_DETECTED)
            return RideState.OFFER_DETECTED
        }
        
        // Transição para Corrida Aceita / Em Andamento
        val hasNavKeyword = NAVIGATION_KEYWORDS.any { fullText.contains(it) } || UBER_ACCEPTED_KEYWORDS.any { fullText.contains(it) }
        // These phrases mean an offer accepted during a trip was queued as the next ride, which
        // must count as ACCEPTED rather than a return to IN_PROGRESS.
        val hasQueueState = fullText.contains("adicionada à fila") || 
                            fullText.contains("adicionada a fila") ||
                            fullText.contains("viagem adicionada") ||
                            fullText.contains("próxima viagem") ||
                            fullText.contains("proxima viagem")
        
        // Navigation and accepted keywords are read from fullText, not cleanText, so the stripped
        // "interromper ..." and "aceitação" words are back in play here.
        if (hasNavKeyword) {
            val now = System.currentTimeMillis()
            // Measured from the last updateState or forceState call; since each scan that still
            // sees the offer calls updateState again, this counts from the last time the offer was
            // on screen.
            val timeSinceLastState = now - lastStateChangeTime
            // A decline older than 5 seconds no longer links navigation to that offer: declined at
            // t=0 and navigation at t=4s gives ACCEPTED, at t=6s it only reports IN_PROGRESS.
            val isInOfferState = currentState == RideState.OFFER_DETECTED || 
                                (currentState == RideState.DECLINED && timeSinceLastState < 5000)
            
            // FALLBACK: sem aceite nos últimos 30s, navegação a partir de IDLE/DECLINED conta como aceite
            val justAccepted = now - lastAcceptedTime < 30000
            // With an acceptance at T, navigation seen from IDLE or DECLINED before T+30s just
            // reports IN_PROGRESS; after T+30s it becomes a new ACCEPTED, which also refreshes
            // lastAcceptedTime.
            val canFallbackFromIdle = !justAccepted && (currentState == RideState.IDLE || currentState == RideState.DECLINED)
            
            // From ACCEPTED or IN_PROGRESS neither condition holds, so ongoing navigation never
            // re-triggers ACCEPTED.
            if (isInOfferState || canFallbackFromIdle) {
                // Oferta recebida durante corrida ativa: só volta para IN_PROGRESS após expirar
                if (wasInProgressDuringOffer && !hasQueueState) {
                    // Returns to IN_PROGRESS when the state is DECLINED (inside the 5-second
                    // window) or the offer is older than 3 seconds, e.g. an offer last seen 3.5s
                    // ago with navigation back on screen.
                    if (currentState != RideState.OFFER_DETECTED || timeSinceLastState > 3000) {
                        Log.i(TAG, "❌ Oferta em viagem ativa expirou/desapareceu → Retornando para IN_PROGRESS")
                        wasInProgressDuringOffer = false
                        updateState(RideState.IN_PROGRESS)
                        return RideState.IN_PROGRESS
                    }
                    // An offer still shown for under 3 s is left as it is, without calling
                    // updateState, so the timer keeps counting from the offer. An offer already
                    // declined returns to IN_PROGRESS at once.
                    return currentState
                }
                
                // Reached for a normal offer followed by navigation, a queued mid-trip offer, or
                // the 30-second IDLE/DECLINED fallback.
                Log.i(TAG, "✅ Transição: OFFER/DECLINED/FALLBACK → ACCEPTED (navegação/aceite/fila detectada, fallback=$canFallbackFromIdle)")
                wasInProgressDuringOffer = false
                // Starts the 30-second window that stops navigation seen after a later drop to
                // IDLE or DECLINED from being counted as a second acceptance.
                lastAcceptedTime = now
                updateState(RideState.ACCEPTED)
                return RideState.ACCEPTED
            }
            
            // Navegação sem oferta pendente: corrida em andamento, sem alterar o currentState
            return RideState.IN_PROGRESS
        }
        
        // Se não detectou oferta mas estava em OFFER_DETECTED, verificar timeout de desaparecimento (3s)
        if (currentState == RideState.OFFER_DETECTED) {
            // Runs only when neither an offer nor navigation was seen in this scan, so the
            // 3-second window measures how long the offer has been gone.
            val timeSinceOffer = System.currentTimeMillis() - lastStateChangeTime
            // Strictly greater: at exactly 3000 ms the offer is still kept, and the state stays
            // OFFER_DETECTED until a later scan passes the limit.
            if (timeSinceOffer > 3000) {
                Log.i(TAG, "❌ Oferta Uber desapareceu após ${timeSinceOffer}ms → DECLINED")
                updateState(RideState.DECLINED)
                return RideState.DECLINED
            }
        }
        
        // Without a match or a timeout the state is left as it was, so DECLINED, ACCEPTED and
        // IN_PROGRESS persist until navigation, a new offer, forceState or reset changes them.
        return currentState
    }
    
    /**
     * Detector inteligente para a plataforma 99.
     */
    private fun detectNoveNoveState(fullText: String, nodes: List<String>): RideState {
        // Only the "aceitação"/"aceitável" forms are stripped here; the Uber "interromper" phrases
        // are left as they are for 99.
        val cleanText = fullText.replace("aceitação", "")
            .replace("aceitacao", "")
            .replace("aceitável", "")
            .replace("aceitavel", "")
        
        val hasOfferKeyword = NOVENOVE_OFFER_KEYWORDS.any { cleanText.contains(it) }
        val hasPrice = cleanText.contains("r$")
        val hasCategory = NOVENOVE_CATEGORIES.any { cleanText.contains(it) }
        // Same delivery estimate pattern as the 99 fallback in hasOfferButtonOrPattern, e.g. "15
        // min (4,2 km)".
        val hasDeliveryTime = Regex("""\d+\s*min\s*\(\d+[,.]\d+\s*km\)""", RegexOption.IGNORE_CASE).containsMatchIn(cleanText)
        
        val isOffer = (hasOfferKeyword && hasPrice) || (hasPrice && hasCategory) || (hasPrice && hasDeliveryTime)
        val hasExclusion = ALL_EXCLUSIONS.any { cleanText.contains(it) }
        
        // The 99 branch of hasOfferButtonOrPattern tests keywords and both price pairs on this
        // same text, so any 99 offer is decided here, ahead of the exclusion list.
        if (hasOfferButtonOrPattern(cleanText, Platform.NOVENOVEPOP)) {
            Log.i(TAG, "🚕 Oferta 99 prioritária detectada: botão/padrão presente.")
            updateState(RideState.OFFER_DETECTED)
            return RideState.OFFER_DETECTED
        }
        
        if (isOffer && !hasExclusion) {
            Log.i(TAG, "🚕 Oferta 99 detectada: keyword=$hasOfferKeyword price=$hasPrice category=$hasCategory delivery=$hasDeliveryTime")
            updateState(RideState.OFFER_DETECTED)
            return RideState.OFFER_DETECTED
        }

        // Transição para Corrida Aceita / Em Andamento
        val hasNavKeyword = NAVIGATION_KEYWORDS.any { fullText.contains(it) } || NOVENOVE_ACCEPTED_KEYWORDS.any { fullText.contains(it) }
        // Much broader than the Uber queue test: any "próxima" or "adicionada", such as a "próxima
        // parada" navigation hint, counts as a queued offer and leads to ACCEPTED.
        val hasQueueState = fullText.contains("fila") || 
                            fullText.contains("adicionada") ||
                            fullText.contains("próxima") ||
                            fullText.contains("proxima")
        
        // Unlike Uber there is no 30-second fallback, so navigation seen from IDLE only reports
        // IN_PROGRESS and never makes currentState ACCEPTED.
        if (hasNavKeyword) {
            val timeSinceLastState = System.currentTimeMillis() - lastStateChangeTime
            val isInOfferState = currentState == RideState.OFFER_DETECTED || 
                                (currentState == RideState.DECLINED && timeSinceLastState < 5000)
            // Same windows as the Uber detector: an offer still in OFFER_DETECTED, or a decline
            // less than 5 seconds old.
            if (isInOfferState) {
                if (wasInProgressDuringOffer && !hasQueueState) {
                    if (currentState != RideState.OFFER_DETECTED || timeSinceLastState > 3000) {
                        Log.i(TAG, "❌ Oferta em viagem ativa expirou/desapareceu → Retornando para IN_PROGRESS")
                        wasInProgressDuringOffer = false
                        updateState(RideState.IN_PROGRESS)
                        return RideState.IN_PROGRESS
                    }
                    return currentState
                }
                Log.i(TAG, "✅ Transição: OFFER/DECLINED → ACCEPTED (navegação/aceite/fila detectada)")
                wasInProgressDuringOffer = false
                updateState(RideState.ACCEPTED)
                return RideState.ACCEPTED
            }
            // Returned without touching currentState, so a 99 trip picked up while IDLE keeps
            // currentState at IDLE and a later offer will not set wasInProgressDuringOffer.
            return RideState.IN_PROGRESS
        }
        
        // Se não detectou oferta mas estava em OFFER_DETECTED, verificar timeout de desaparecimento (3s)
        if (currentState == RideState.OFFER_DETECTED) {
            // Each scan that still shows the offer refreshes lastStateChangeTime through
            // updateState, so this 3 seconds counts from the last sighting.
            val timeSinceOffer = System.currentTimeMillis() - lastStateChangeTime
            if (timeSinceOffer > 3000) {
                Log.i(TAG, "❌ Oferta 99 desapareceu após ${timeSinceOffer}ms → DECLINED")
                updateState(RideState.DECLINED)
                return RideState.DECLINED
            }
        }
        
        // Leaves the state unchanged when no rule fired.
        return currentState
    }

    /**
     * Detector inteligente para a plataforma inDrive.
     */
    private fun detectIndriveState(fullText: String, nodes: List<String>): RideState {
        // Some entries here are redundant as substrings, e.g. anything containing "aceitar por r$"
        // already contains "aceitar"; only the shortest forms decide the result.
        val hasOfferText = fullText.contains("oferecer") ||
                           fullText.contains("oferecer r$") ||
                           fullText.contains("aceitar") ||
                           fullText.contains("aceitar por r$") ||
                           fullText.contains("oferecer sua tarifa") ||
                           fullText.contains("ofereça sua tarifa") ||
                           fullText.contains("contraproposta") ||
                           fullText.contains("enviar oferta")
        // Uses the raw lowercased text without stripping "aceitação", unlike
        // hasOfferButtonOrPattern.
        val hasKeyword = INDRIVE_OFFER_KEYWORDS.any { fullText.contains(it) }
        val hasPrice = fullText.contains("r$")
        val hasCategory = INDRIVE_CATEGORIES.any { fullText.contains(it) }
        
        // Offer when: (keyword + price) OR (price + category), AND UI text suggests offer
        val isOffer = ((hasKeyword && hasPrice) || (hasPrice && hasCategory)) && hasOfferText
        
        val hasExclusion = ALL_EXCLUSIONS.any { fullText.contains(it) }
        
        // The extra keyword-plus-price test catches keywords that only match in the unstripped
        // text; after this line hasKeyword and hasPrice are never both true, so isOffer can only
        // pass through price, category and offer text.
        if (hasOfferButtonOrPattern(fullText, Platform.INDRIVE) || (hasKeyword && hasPrice)) {
            Log.i(TAG, "🚕 Oferta inDrive prioritária detectada: botão/padrão presente.")
            updateState(RideState.OFFER_DETECTED)
            return RideState.OFFER_DETECTED
        }
        
        // Example reaching this path: "r$ 18" with "comfort" and "enviar oferta" and no exclusion
        // word yields OFFER_DETECTED.
        if (isOffer && !hasExclusion) {
            Log.i(TAG, "🚕 Oferta inDrive detectada: keyword=$hasKeyword price=$hasPrice category=$hasCategory")
            updateState(RideState.OFFER_DETECTED)
            return RideState.OFFER_DETECTED
        }
        
        // Transição para Corrida Aceita / Em Andamento
        val hasNavKeyword = NAVIGATION_KEYWORDS.any { fullText.contains(it) } || INDRIVE_ACCEPTED_KEYWORDS.any { fullText.contains(it) }
        if (hasNavKeyword) {
            val timeSinceLastState = System.currentTimeMillis() - lastStateChangeTime
            val isInOfferState = currentState == RideState.OFFER_DETECTED || 
                                (currentState == RideState.DECLINED && timeSinceLastState < 5000)
            if (isInOfferState) {
                // Unlike Uber and 99 there is no queue check, so a mid-trip inDrive offer never
                // moves to ACCEPTED here; it goes back to IN_PROGRESS once declined or older than
                // 3 seconds.
                if (wasInProgressDuringOffer) {
                    if (currentState != RideState.OFFER_DETECTED || timeSinceLastState > 3000) {
                        Log.i(TAG, "❌ Oferta em viagem ativa expirou/desapareceu → Retornando para IN_PROGRESS")
                        wasInProgressDuringOffer = false
                        updateState(RideState.IN_PROGRESS)
                        return RideState.IN_PROGRESS
                    }
                    return currentState
                }
                Log.i(TAG, "✅ Transição: OFFER/DECLINED → ACCEPTED (navegação/aceite detectada)")
                wasInProgressDuringOffer = false
                updateState(RideState.ACCEPTED)
                return RideState.ACCEPTED
            }
            // Navigation without a pending offer is reported as IN_PROGRESS while currentState
            // stays as it was.
            return RideState.IN_PROGRESS
        }
        
        // Se não detectou oferta mas estava em OFFER_DETECTED, verificar timeout de desaparecimento (3s)
        if (currentState == RideState.OFFER_DETECTED) {
            // Same vanish rule as the other platforms: more than 3000 ms since the last update in
            // OFFER_DETECTED, with no offer or navigation visible, becomes DECLINED.
            val timeSinceOffer = System.currentTimeMillis() - lastStateChangeTime
            if (timeSinceOffer > 3000) {
                Log.i(TAG, "❌ Oferta inDrive desapareceu após ${timeSinceOffer}ms → DECLINED")
                updateState(RideState.DECLINED)
                return RideState.DECLINED
            }
        }
        
        // Returns the stored state when nothing matched.
        return currentState
    }
    
    /**
     * Detector genérico atuando como fallback para Deliveries (iFood, Keeta, Rappi, Lalamove).
     */
    private fun detectDeliveryState(fullText: String, nodes: List<String>, platform: Platform): RideState {
        // Strips the same "aceitação"/"aceitável" forms that hasOfferButtonOrPattern strips, so
        // the result here is the same as passing fullText directly.
        val cleanText = fullText.replace("aceitação", "")
            .replace("aceitacao", "")
            .replace("aceitável", "")
            .replace("aceitavel", "")
        
        // For delivery platforms only the keyword list picked by hasOfferButtonOrPattern can
        // signal an offer; price, category and exclusion words are not consulted.
        if (hasOfferButtonOrPattern(cleanText, platform)) {
            Log.i(TAG, "🛵 Oferta ${platform.displayName} prioritária detectada: botão/padrão presente.")
            updateState(RideState.OFFER_DETECTED)
            return RideState.OFFER_DETECTED
        }
        
        // Verificar timeout de desaparecimento (3s)
        if (currentState == RideState.OFFER_DETECTED) {
            // There is no navigation branch, so after this timeout the state stays DECLINED until
            // another offer, forceState or reset.
            val timeSinceOffer = System.currentTimeMillis() - lastStateChangeTime
            if (timeSinceOffer > 3000) {
                Log.i(TAG, "❌ Oferta ${platform.displayName} desapareceu após ${timeSinceOffer}ms → DECLINED")
                updateState(RideState.DECLINED)
                return RideState.DECLINED
            }
        }
        
        // This detector never produces ACCEPTED or IN_PROGRESS on its own; those come only from
        // forceState.
        return currentState
    }
    
    /**
     * Valida a tela de corrida para evitar processamento de telas ruidosas, surge simultâneos, paradas progressivas e promoções flutuantes.
     */
    fun isValidRideScreen(nodes: List<String>, platform: Platform): ValidationResult {
        // Built the same way as in detectState, but this method only reads and never calls
        // updateState, so it can run alongside detection without changing state.
        val fullText = nodes.joinToString(" ").lowercase()
        // A visible offer button overrides the offline and exclusion gates below and returns valid
        // before any noise check.
        val containsExactButton = hasOfferButtonOrPattern(fullText, platform)
        
        // 1. Offline ou mapa ocioso sem oferta sobreposta
        if ((fullText.contains("ficar online") || fullText.contains("alta demanda") || fullText.contains("descubra as oportunidades") || 
            fullText.contains("você está offline") || fullText.contains("voce esta offline") || 
            fullText.contains("desconectado") || fullText.contains("desconectada")) && !containsExactButton) {
            // This offline list is narrower than detectState's; "descubra", "oportunidades" and
            // "promoções" are rejected further down through GENERAL_EXCLUSION_KEYWORDS instead.
            return ValidationResult(false, "Offline ou no mapa ocioso")
        }
        
        // 2. Navegação ou aceite de viagem ativa (e ausência de botões de oferta)
        val isActive = NAVIGATION_KEYWORDS.any { fullText.contains(it) } || 
                       (platform == Platform.UBER && UBER_ACCEPTED_KEYWORDS.any { fullText.contains(it) }) ||
                       (platform == Platform.NOVENOVEPOP && NOVENOVE_ACCEPTED_KEYWORDS.any { fullText.contains(it) })
        
        // Checked before the general list so active-trip, navigation and rating screens report
        // this more specific reason.
        if (CRITICAL_EXCLUSION_KEYWORDS.any { fullText.contains(it) } && !containsExactButton) {
            return ValidationResult(false, "Excluído: viagem ativa, navegação ou avaliação sem oferta sobreposta")
        }

        // Only screens that passed the critical list reach here, e.g. a "histórico" or "extrato"
        // page without an offer button.
        if (GENERAL_EXCLUSION_KEYWORDS.any { fullText.contains(it) } && !containsExactButton) {
            return ValidationResult(false, "Excluído: tela administrativa sem botão de oferta")
        }
        
        // 3. Telas ruidosas sem preço limpo, apenas alertas de movimentação e tempos variáveis
        if (containsExactButton) {
            // Valid at once, even if the text also carries surge labels or no clean price.
            return ValidationResult(true, "Tela válida (botão de ação presente)")
        }

        val hasPrice = Regex("r\\$[\\s\\u00A0\\u202F\\u2007\\u200B]*\\d").containsMatchIn(fullText)
        // Flags time ranges such as "5-10 min" shown with no price, e.g. "espera 5-10 min" alone
        // is rejected as noise.
        val hasStopsOnly = Regex("""\d+-\d+\s*min""").containsMatchIn(fullText) && !hasPrice
        if (hasStopsOnly) {
            return ValidationResult(false, "Ruído: tempo de espera variável sem preço")
        }
        
        // 4. Promoção / surge estático
        if (Regex("""\+r\$\s*\d""").containsMatchIn(fullText)) {
            return ValidationResult(false, "Ruído: promoção ou surge estático (+R$)")
        }
        
        // 5. Surge no mapa ou ausência de preço limpo
        if (SURGE_NOISE.any { fullText.contains(it) }) {
            // Also catches "+ r$" with a space and "~r$" forms that the previous regex does not
            // cover.
            return ValidationResult(false, "Ruído: tarifa dinâmica no mapa")
        }

        // A screen with only a bare "r$" and no digit right after it ends here.
        if (!hasPrice) {
            return ValidationResult(false, "Sem preço detectado na tela")
        }
        
        // Valid only after passing every gate: not offline, no exclusion word, no time-range-only
        // text, no surge label, and a price followed by a digit.
        return ValidationResult(true, "Tela válida")
    }
    
    /**
     * Reseta o estado.
     */
    fun reset() {
        // Neither lastStateChangeTime nor lastAcceptedTime is cleared, so the Uber 30-second
        // acceptance window and the elapsed-time windows continue across a reset.
        currentState = RideState.IDLE
        lastOfferSignature = ""
        // Cleared so that a new offer after the reset is not treated as having arrived mid-trip.
        wasInProgressDuringOffer = false
        Log.d(TAG, "🔄 Estado resetado para IDLE")
    }
    
    /**
     * Força um estado.
     */
    fun forceState(newState: RideState) {
        // Only the setting half of updateState's flag logic is repeated; forcing an offer from
        // IDLE leaves any earlier true value in place.
        if (newState == RideState.OFFER_DETECTED && (currentState == RideState.IN_PROGRESS || currentState == RideState.ACCEPTED)) {
            wasInProgressDuringOffer = true
            Log.d(TAG, "🔄 [STATE-TRACK-FORCE] Nova oferta forçada durante corrida em progresso.")
        }
        // Bypasses updateState, so forced states feed the same rules as detected ones, e.g. a
        // forced ACCEPTED makes the next detected offer count as mid-trip.
        currentState = newState
        // Restarts the 3-second and 5-second windows from the moment of the force, e.g. forcing
        // OFFER_DETECTED gives a 3-second grace before a vanish turns it into DECLINED.
        lastStateChangeTime = System.currentTimeMillis()
        Log.d(TAG, "⚡ Estado forçado para: $newState")
    }
    
    /**
     * Atualiza o estado interno e o momento da última mudança.
     */
    private fun updateState(newState: RideState) {
        // Only offers touch the flag; going to DECLINED, ACCEPTED or IN_PROGRESS leaves it
        // unchanged, and the detectors clear it themselves when they reach ACCEPTED or
        // IN_PROGRESS.
        if (newState == RideState.OFFER_DETECTED) {
            if (currentState == RideState.IN_PROGRESS || currentState == RideState.ACCEPTED) {
                wasInProgressDuringOffer = true
                Log.d(TAG, "🔄 [STATE-TRACK] Nova oferta recebida durante corrida em progresso. Salvando contexto.")
            } else if (currentState == RideState.IDLE) {
                // An offer from IDLE starts a fresh context; from DECLINED or from an already
                // shown offer the previous value is kept, so a repeated offer on a mid-trip screen
                // stays flagged.
                wasInProgressDuringOffer = false
            }
        }
        // Written even when the new state equals the current one; repeated OFFER_DETECTED scans
        // simply keep the state.
        currentState = newState
        // Refreshed on every call, same state or not, which is what makes the 3-second vanish
        // timer count from the last scan that still saw the offer.
        lastStateChangeTime = System.currentTimeMillis()
    }
    
    /**
     * Resultado da validação.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val reason: String
    )
}
