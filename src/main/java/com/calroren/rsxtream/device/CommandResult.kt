/*
 * Serializable execution outcome keyed by executionId; errorCode and counts default to null.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class CommandResult(
    val executionId: String,
    val status: String,
    val errorCode: String? = null,
    val counts: CommandCounts? = null
)
