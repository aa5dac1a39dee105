/*
 * Serializable record of a required state string plus five optional fields that decode to null
 * when absent.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class Claim(
    val state: String,
    val expiresAt: String? = null,
    val deviceId: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresIn: Int? = null,
)
