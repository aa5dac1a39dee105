/*
 * Holds a list of device messages as one serializable kotlinx.serialization payload.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class DeviceInbox(
    val items: List<DeviceMessage>,
)
