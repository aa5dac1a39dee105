package com.calroren.rsxtream

/**
 * Passes the entered code unchanged to the model.
 */
internal class SubmitCustomerCode(private val receiver: ActivationModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.submitCustomerCode(value)
    }
}
