/*
 * Serializable internal payload carrying a refresh token with a timestamp and signature.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
internal class RefreshBody(
    val refreshToken: String,
    val timestamp: Long,
    val signature: String,
)
