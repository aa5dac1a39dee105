/*
 * Groups a device's model, OS and app version as plain values.
 */
package com.calroren.rsxtream.device

data class DeviceInfo(
    val model: String,
    val os: String,
    val appVersion: String,
)
