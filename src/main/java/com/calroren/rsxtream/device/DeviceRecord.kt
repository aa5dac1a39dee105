/*
 * Serializable device state in which identity is required and registration and session default to
 * null.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRecord(
    val identity: Identity,
    val registration: Registration? = null,
    val session: Session? = null,
)
