/*
 * Hands each drained panel command to executeCommand unchanged.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.CommandOutcome
import com.calroren.rsxtream.device.DeviceCommand

internal suspend fun ActivationModel.syncPanelCommand(command: DeviceCommand): CommandOutcome = executeCommand(command)
