/*
 * Acknowledges one command, rejecting ids that fail isDeviceRecordId before any network call is
 * made.
 */
package com.calroren.rsxtream.device

internal class AcknowledgeAction(
    private val id: String,
    private val client: DeviceClient,
    private val executionId: String?,
) {
    suspend operator fun invoke(token: String): CommandPermission {
        require(id.isDeviceRecordId())
        // A null executionId reports RECEIVED, and any non-null one reports STARTED.
        return client.api.ack(token, id, CommandAck(if (executionId == null) "RECEIVED" else "STARTED", executionId))
    }
}
