/*
 * Fetches the device configuration through the client's config call.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.DeviceClient
import com.calroren.rsxtream.device.DeviceConfig

private suspend fun DeviceClient.snapshotConfig(): DeviceConfig = config()
