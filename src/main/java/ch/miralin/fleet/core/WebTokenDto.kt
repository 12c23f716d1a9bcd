package ch.miralin.fleet.core

import kotlinx.serialization.Serializable

/**
 * Answer of web-token: the token the web pages read from localStorage. An absent key decodes as
 * null, which the home screen turns into "" (plain web login).
 */
@Serializable
data class WebTokenDto(val token: String? = null)
