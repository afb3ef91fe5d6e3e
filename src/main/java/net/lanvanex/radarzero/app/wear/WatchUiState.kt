package net.lanvanex.radarzero.app.wear

/**
 * Estado de UI exposto pelo [WatchViewModel] e renderizado pela [MainActivity].
 */
data class WatchUiState(
    val isMonitoring: Boolean = false,
    val speedKmh: Int? = null,
    /** Distância (m) ao radar mais próximo; `null` ⇒ nenhum radar a exibir. */
    val nearestDistanceMeters: Int? = null,
    val nearestRoad: String? = null,
    val nearestSpeedLimit: Int? = null,
    /** Última mensagem de erro; `null` ⇒ sem erro. */
    val lastError: String? = null,
    /** Celular alcançável a partir do relógio. */
    val phoneReachable: Boolean = false,
    /** Algum payload já foi recebido (false ⇒ estado inicial). */
    val hasPayload: Boolean = false,
)
