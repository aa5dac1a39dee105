/*
 * Function object that forwards the entered string to the model's submitCustomerCode.
 */
package com.calroren.rsxtream

internal class SubmitCustomerCode(private val model: ActivationModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.submitCustomerCode(value)
    }
}
