/*
 * Suspends the caller on retry.receive(), then discards the received value.
 */
package com.calroren.rsxtream

internal suspend fun ActivationModel.awaitRetry() {
    retry.receive()
}
