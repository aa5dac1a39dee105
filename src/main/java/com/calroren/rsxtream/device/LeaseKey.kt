/*
 * Serializable JWK-style key record, public unlike the internal lease claims and header.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class LeaseKey(
    val kty: String,
    val crv: String,
    val x: String,
    val kid: String,
    val alg: String,
    val use: String,
)
