/*
 * Describes one serializable device message; sentAt is a Long, but the other times are strings,
 * and deliveredAt and readAt default to null when absent.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceMessage(
    val id: String,
    val title: String,
    val message: String,
    val sentAt: Long,
    val expiresAt: String,
    val deliveredAt: String? = null,
    val readAt: String? = null,
)
