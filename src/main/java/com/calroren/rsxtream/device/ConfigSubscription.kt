package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** Config subscription with an optional expiry. */
@Serializable
class ConfigSubscription(val expiresAt: String? = null)
