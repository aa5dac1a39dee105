/*
 * Serializable JOSE-style lease header, internal to the module like the claims.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
internal class LeaseHeader(
    val alg: String,
    val typ: String,
    val kid: String,
)
