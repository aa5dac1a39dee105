/*
 * Serializable record of one provider: identity, type, name, integer priority and optional
 * connection details.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/**
 * The url, username and password fields default to null, so serialized input may omit them.
 */
@Serializable
class ProviderSource(
    val id: String,
    val type: String,
    val name: String,
    val priority: Int,
    val url: String? = null,
    val username: String? = null,
    val password: String? = null,
)
