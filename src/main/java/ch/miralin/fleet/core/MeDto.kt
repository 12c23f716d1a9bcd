package ch.miralin.fleet.core

import kotlinx.serialization.Serializable

// ── ME ─────────────────────────────────────────────────────────────────────────
@Serializable
data class MeDto(
    val username: String? = null,
    val role: String? = null,
    val fleet_id: String? = null,
    val fleet_name: String? = null,
    val subscription_status: String? = null,
)
