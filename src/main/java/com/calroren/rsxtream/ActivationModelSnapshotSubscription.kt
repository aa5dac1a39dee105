/*
 * Fetches the device subscription through the client's subscription call.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.DeviceClient
import com.calroren.rsxtream.device.DeviceSubscription

private suspend fun DeviceClient.snapshotSubscription(): DeviceSubscription = subscription()
