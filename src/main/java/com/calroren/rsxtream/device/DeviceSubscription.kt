/*
 * Serializable subscription record; the three nullable fields default to null, so decoding accepts
 * their absence.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class DeviceSubscription(
    val customerId: String,
    val kind: String,
    val status: String,
    val serverTime: String,
    val panelExpiresAt: String? = null,
    val panelRemainingDays: Int? = null,
    val recordedProviderExpiresAt: String? = null,
)
