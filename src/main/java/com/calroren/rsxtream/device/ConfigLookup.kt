/*
 * Fetches the device configuration from the API for the given token.
 */
package com.calroren.rsxtream.device

internal class ConfigLookup(
    private val api: DeviceApi,
) {
    suspend operator fun invoke(token: String): DeviceConfig = api.config(token)
}
