/*
 * Exchanges the session's refresh token for new tokens, signed by a "refresh" proof over that
 * token and time.
 */
package com.calroren.rsxtream.device

internal class RefreshCall(
    private val client: DeviceClient,
    private val session: Session,
    private val current: DeviceRecord,
) {
    suspend operator fun invoke(time: Long): Tokens =
        client.api.refresh(
            session.refreshToken,
            time,
            client.proof(current.identity, "refresh", session.refreshToken, time),
        )
}
