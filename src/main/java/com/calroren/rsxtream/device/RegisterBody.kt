/*
 * Serializable internal registration payload with installation id, public key, device details,
 * timestamp and signature, all required.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
internal class RegisterBody(
    val installationId: String,
    val publicKey: String,
    val model: String,
    val os: String,
    val appVersion: String,
    val timestamp: Long,
    val signature: String,
)
