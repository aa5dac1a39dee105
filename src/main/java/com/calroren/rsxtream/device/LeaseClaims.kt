/*
 * Serializable JWT-style lease claim set, adding a device id and revision to the standard fields.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
internal class LeaseClaims(
    val iss: String,
    val aud: String,
    val sub: String,
    val deviceId: String,
    val revision: Int,
    val iat: Long,
    val nbf: Long,
    val exp: Long,
)
