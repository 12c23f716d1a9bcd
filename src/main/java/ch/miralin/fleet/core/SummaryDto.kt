/*
 * Holds order and driver counts and an average delivery time as a serializable record.
 */
package ch.miralin.fleet.core

import kotlinx.serialization.Serializable

/**
 * Defaults make each key optional on decode: missing counts become 0, and a missing name or
 * average becomes null.
 */
@Serializable
data class SummaryDto(
    val fleet_name: String? = null,
    val orders_today: Int = 0,
    val orders_in_progress: Int = 0,
    val orders_delivered_today: Int = 0,
    val orders_cancelled_today: Int = 0,
    val drivers_online: Int = 0,
    val drivers_on_delivery: Int = 0,
    val avg_delivery_time_min: Double? = null,
    val pending_requests: Int = 0
)
