/*
 * Serializable wrapper holding a list of DeviceCommand items.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class CommandQueue(
    val items: List<DeviceCommand>
)
