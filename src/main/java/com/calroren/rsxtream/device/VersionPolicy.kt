/*
 * Serializable update decision made of two flags and an optional latest release.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/**
 * The internal constructor and latest field hide both from other modules, so outside code only
 * reads the two flags.
 */
@Serializable
class VersionPolicy internal constructor(
    internal val latest: AppRelease?,
    val updateAvailable: Boolean,
    val updateRequired: Boolean,
)
