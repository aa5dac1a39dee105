/*
 * Claims a pending registration by sending its token plus a "claim" proof that signs that token at
 * the given time.
 */
package com.calroren.rsxtream.device

internal class ClaimCall(
    private val client: DeviceClient,
    private val pending: Registration,
    private val current: DeviceRecord,
) {
    suspend operator fun invoke(time: Long): Claim =
        client.api.claim(
            pending.registrationToken,
            time,
            client.proof(current.identity, "claim", pending.registrationToken, time),
        )
}
