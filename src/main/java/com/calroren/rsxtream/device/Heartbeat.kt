/*
 * Serializable heartbeat carrying one integer revision, constructible only inside this module.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class Heartbeat internal constructor(val revision: Int)
