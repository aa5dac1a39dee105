package com.calroren.rsxtream.device

/** A failed device API response with its HTTP status, error code and, if known, the server's clock. */
internal class ApiFailure(
    val status: Int,
    val code: String?,
    internal val serverEpochSeconds: Long? = null,
) : Exception("Device API returned HTTP $status")
