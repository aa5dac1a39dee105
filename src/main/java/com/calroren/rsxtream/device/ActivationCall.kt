/*
 * Activates the stored identity with a code by signing the installation id and code, joined by a
 * dot, under the "activate" purpose.
 */
package com.calroren.rsxtream.device

internal class ActivationCall(
    private val client: DeviceClient,
    private val current: DeviceRecord,
    private val code: String,
) {
    suspend operator fun invoke(time: Long): Activated {
        // One time value goes to both proof and activate, so the signature and request share a
        // timestamp.
        val signature = client.proof(
            current.identity,
            "activate",
            "${current.identity.installationId}.$code",
            time,
        )
        return client.api.activate(
            current.identity,
            client.info,
            client.crypto.publicKey(current.identity),
            time,
            signature,
            code,
        )
    }
}
