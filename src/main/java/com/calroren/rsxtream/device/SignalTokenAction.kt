/*
 * Returns the given token unchanged, with no call or check.
 */
package com.calroren.rsxtream.device

internal class SignalTokenAction {
    suspend operator fun invoke(token: String): String = token
}
