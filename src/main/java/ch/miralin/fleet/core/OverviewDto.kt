/*
 * Serializable payload pairing a summary with late orders; absent fields fall back to defaults.
 */
package ch.miralin.fleet.core

import kotlinx.serialization.Serializable

@Serializable
data class OverviewDto(
    val summary: SummaryDto = SummaryDto(),
    val late_orders: List<LateOrderDto> = emptyList()
)
