package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** A published app build: its version, download location, and expected file and signer hashes. */
@Serializable
internal class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val signerSha256: String,
    val notes: String,
    val minimumCode: Int,
)
