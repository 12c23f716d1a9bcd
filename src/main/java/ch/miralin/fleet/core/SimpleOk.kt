/*
 * Serializable single-flag result; ok decodes as false when the field is absent.
 */
package ch.miralin.fleet.core

import kotlinx.serialization.Serializable

@Serializable
data class SimpleOk(val ok: Boolean = false)
