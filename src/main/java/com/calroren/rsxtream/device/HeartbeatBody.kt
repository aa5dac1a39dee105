/*
 * Module-internal serializable heartbeat payload; both fields default to null when omitted.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
internal class HeartbeatBody(
    val appliedRevision: Int? = null,
    val appVersion: String? = null,
)
