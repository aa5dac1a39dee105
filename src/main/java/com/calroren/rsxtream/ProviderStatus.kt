/*
 * Serializable status for one provider id: a nullable expiry time plus unlimited and inactive
 * flags that default to false.
 */
package com.calroren.rsxtream

import kotlinx.serialization.Serializable

@Serializable
class ProviderStatus(
    val id: String,
    val expiresAt: Long?,
    val unlimited: Boolean = false,
    val inactive: Boolean = false,
)
