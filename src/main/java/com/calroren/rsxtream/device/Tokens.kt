/*
 * Serializable holder pairing an access token and a refresh token with an expiresIn count.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
class Tokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
)
