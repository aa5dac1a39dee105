/*
 * Serializable record of a required phase string and an execution id that is null when absent.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class CommandAck(
    val phase: String,
    val executionId: String? = null,
)
