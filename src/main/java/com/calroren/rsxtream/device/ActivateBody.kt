/*
 * Carries an installation's public key, device details, timestamp, signature and code as one
 * serializable value.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes all eight constructor properties under their own names.
 */
@Serializable
internal class ActivateBody(
    val installationId: String,
    val publicKey: String,
    val model: String,
    val os: String,
    val appVersion: String,
    val timestamp: Long,
    val signature: String,
    val code: String,
)
