/*
 * Serializable command result with a status string, an optional error code and optional counts;
 * the defaults describe a success.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class CommandOutcome(
    val status: String = "SUCCEEDED",
    val errorCode: String? = null,
    val counts: CommandCounts? = null,
) {
    companion object {
        /**
         * Builds a failure outcome that carries no counts.
         */
        fun failed(code: String): CommandOutcome =
            CommandOutcome(status = "FAILED", errorCode = code)
    }
}
