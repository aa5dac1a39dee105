/*
 * Fetches the device inbox from the API for the given token.
 */
package com.calroren.rsxtream.device

internal class MessagesLookup(
    private val api: DeviceApi,
) {
    suspend operator fun invoke(token: String): DeviceInbox = api.messages(token)
}
