/*
 * Returns a bound suspend reference that calls client.channelRules each time it is invoked.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.catalog.ChannelRules
import com.calroren.rsxtream.device.DeviceClient

private fun channelRulesSource(client: DeviceClient): suspend () -> ChannelRules = client::channelRules
