package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** A stamped execution id with its deadline and, if known, its outcome. */
@Serializable
class CommandRun(
    val executionId: String,
    val expiresAt: String,
    val outcome: CommandOutcome? = null,
)
