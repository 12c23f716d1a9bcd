package ch.miralin.fleet.core

import kotlinx.serialization.Serializable

// ── LATE ORDER DTO ─────────────────────────────────────────────────────────────
@Serializable
data class LateOrderDto(
    val id: Long = 0,
    val customer_name: String? = null,
    val status: String? = null,
    val platform: String? = null,
)
