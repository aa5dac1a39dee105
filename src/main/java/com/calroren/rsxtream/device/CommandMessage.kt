/*
 * Serializable title and message, each defaulting to an empty string.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class CommandMessage(
    val title: String = "",
    val message: String = "",
) {
    /**
     * Getter-only alias of message, so it is not serialized.
     */
    val text: String get() = message
}
