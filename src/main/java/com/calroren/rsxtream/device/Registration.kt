package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** A pending device registration. */
@Serializable
data class Registration(
    val code: String,
    val registrationToken: String,
    val expiresAt: String,
    val pollIntervalSeconds: Int,
)
