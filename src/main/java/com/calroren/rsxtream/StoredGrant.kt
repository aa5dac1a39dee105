/*
 * Serializable record holding a token and lease key for a catalog scope, with boot, elapsed and
 * server-time values.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.LeaseKey
import kotlinx.serialization.Serializable

@Serializable
class StoredGrant(
    val scope: CatalogScope,
    val token: String,
    val key: LeaseKey,
    val boot: Int,
    val checkedElapsed: Long,
    val serverMillis: Long,
)
