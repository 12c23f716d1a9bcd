/*
 * Request body that carries the device's FCM token, serialized by kotlinx.serialization.
 */
package ch.miralin.fleet.core

import kotlinx.serialization.Serializable

@Serializable
data class FcmRegisterRequest(val token: String)
