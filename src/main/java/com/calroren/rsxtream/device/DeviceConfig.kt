/*
 * Carries one device's configuration and can be decoded with kotlinx.serialization.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so input without them still decodes.
 */
@Serializable
class DeviceConfig(
    val deviceId: String,
    val customerId: String,
    val revision: Int,
    val status: String,
    val settings: DeviceSettings,
    val sources: List<ProviderSource>,
    val serverTime: String? = null,
    val lease: DeviceLease? = null,
    val subscription: ConfigSubscription? = null,
)
