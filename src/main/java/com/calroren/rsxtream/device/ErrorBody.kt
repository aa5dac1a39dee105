/*
 * Error response body whose two fields default to null when missing.
 */
package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

@Serializable
internal class ErrorBody(
    val error: String? = null,
    val code: String? = null,
)
