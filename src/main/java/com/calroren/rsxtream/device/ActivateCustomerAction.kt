package com.calroren.rsxtream.device

internal class ActivateCustomerAction(
    private val client: DeviceClient,
    private val token: String,
    private val code: String,
) {
    suspend operator fun invoke() {
        client.api.confirmCustomerCode(token, code)
        // Once the code is confirmed, the stored session is marked as activated.
        val current = checkNotNull(client.record)
        // Throws IllegalStateException if no record or session is stored, after the code was
        // already confirmed.
        client.save(
            current.copy(
                session = checkNotNull(current.session).copy(customerCodeConfirmed = true),
            ),
        )
    }
}
