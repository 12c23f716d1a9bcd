/*
 * Serializable order row; every property has a default, so absent JSON keys still decode.
 */
package ch.miralin.fleet.core

import kotlinx.serialization.Serializable

@Serializable
data class OrderRowDto(
    val id: Long = 0L,
    val status: String? = null,
    val platform: String? = null,
    val driver_name: String? = null,
    val customer_name: String? = null,
    val delivery_address: String? = null,
)
