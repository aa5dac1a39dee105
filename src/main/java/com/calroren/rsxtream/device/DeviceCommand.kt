/*
 * Holds one device command as a kotlinx-serializable record with optional execution id and
 * payload.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/**
 * Because executionId and payload have defaults, decoding accepts input that omits them.
 */
@Serializable
class DeviceCommand(
    val id: String,
    val type: String,
    val state: String,
    val expiresAt: String,
    val executionId: String? = null,
    val payload: CommandMessage? = null,
)
