package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** A device session: session tokens plus local provisioning state. */
@Serializable
data class Session(
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: Long,
    /** Whether the Customer Code has been confirmed; false when absent. */
    val customerCodeConfirmed: Boolean = false,
)
