/*
 * Serializable pair of required intervals, in seconds, for heartbeat and configuration polling.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class DeviceSettings(
    val heartbeatSeconds: Int,
    val configPollSeconds: Int,
)
