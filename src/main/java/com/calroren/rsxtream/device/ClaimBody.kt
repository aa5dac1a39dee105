/*
 * Internal serializable payload: token, Long timestamp and signature, all required when decoding.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
internal class ClaimBody(
    val registrationToken: String,
    val timestamp: Long,
    val signature: String,
)
