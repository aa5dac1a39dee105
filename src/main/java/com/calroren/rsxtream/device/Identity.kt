/*
 * Serializable pair of installation id and seed strings, with data-class value equality.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
data class Identity(
    val installationId: String,
    val seed: String,
)
