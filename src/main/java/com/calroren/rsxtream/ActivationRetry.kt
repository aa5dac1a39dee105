/*
 * Function object that forwards each call to the model's retry.
 */
package com.calroren.rsxtream

internal class ActivationRetry(private val model: ActivationModel) : () -> Unit {
    override fun invoke() {
        model.retry()
    }
}
