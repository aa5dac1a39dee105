/*
 * Serializable state string plus an execute flag, which is false when absent.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class CommandPermission(
    val state: String,
    val shouldExecute: Boolean = false
)
