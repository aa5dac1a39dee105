/*
 * Registers the stored identity, sending device info, its public key and a "register" proof that
 * signs the installation id at the given time.
 */
package com.calroren.rsxtream.device

internal class RegisterCall(
    private val client: DeviceClient,
    private val current: DeviceRecord,
) {
    suspend operator fun invoke(time: Long): Registration =
        client.api.register(
            current.identity,
            client.info,
            client.crypto.publicKey(current.identity),
            time,
            client.proof(current.identity, "register", current.identity.installationId, time),
        )
}
