/*
 * Wraps order rows with a total; missing keys default to empty or zero.
 */
package ch.miralin.fleet.core

import kotlinx.serialization.Serializable

@Serializable
data class OrdersResponse(
    val orders: List<OrderRowDto> = emptyList(),
    val total: Int = 0,
)
