/*
 * Fetches the command queue from the device API using the token.
 */
package com.calroren.rsxtream.device

internal class CommandsLookup(
    private val api: DeviceApi,
) {
    suspend operator fun invoke(token: String): CommandQueue = api.commands(token)
}
