/*
 * Carries a serializable token alongside its expiry, which is kept as a string.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class DeviceLease(
    val token: String,
    val expiresAt: String,
)
