/*
 * Acts only on a successful REVOKE_SESSION command by tearing down the local session.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.ApiFailure
import com.calroren.rsxtream.device.CommandOutcome
import com.calroren.rsxtream.device.DeviceCommand

internal suspend fun ActivationModel.handleCommandOutcome(command: DeviceCommand, outcome: CommandOutcome) {
    if (command.type != "REVOKE_SESSION" || outcome.status != "SUCCEEDED") return
    locallyRevoked.set(true)
    // Marks the session revoked, then ends it and clears the active scope.
    device.endLocalSession()
    activeScope.set(null)
    // Shows the same notice a 401 failure would produce.
    mutableScreen.value = notice(ApiFailure(401, null))
    catalogIo { catalogStore.clearGrant() }
}
