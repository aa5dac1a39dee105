package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** Successful activation: the device id and its access and refresh tokens. */
@Serializable
internal class Activated(
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
)
