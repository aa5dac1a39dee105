/*
 * Serializable record of five integer counts, with no logic or validation.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class CommandCounts(
    val previous: Int,
    val current: Int,
    val added: Int,
    val removed: Int,
    val changed: Int,
)
