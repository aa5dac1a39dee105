/*
 * Serializable value that pairs a device subscription with a list of provider statuses.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.DeviceSubscription
import kotlinx.serialization.Serializable

@Serializable
class SettingsSnapshot(
    val subscription: DeviceSubscription,
    val providers: List<ProviderStatus>,
)
