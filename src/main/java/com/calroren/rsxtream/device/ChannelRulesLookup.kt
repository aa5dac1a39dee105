/*
 * Fetches channel rules from the device API with the given token.
 */
package com.calroren.rsxtream.device

import com.calroren.rsxtream.catalog.ChannelRules

internal class ChannelRulesLookup(
    private val api: DeviceApi,
) {
    suspend operator fun invoke(token: String): ChannelRules = api.channelRules(token)
}
