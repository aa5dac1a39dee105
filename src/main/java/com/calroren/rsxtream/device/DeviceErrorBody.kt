/*
 * Serializable error payload with an event id, category and code.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class DeviceErrorBody(
    val eventId: String,
    val category: String,
    val code: String,
)
