/*
 * Bundles the device subscription, local IP strings and provider statuses into one value.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.DeviceSubscription

class SettingsInfo(
    val subscription: DeviceSubscription,
    val localIps: List<String>,
    val providers: List<ProviderStatus>,
)
