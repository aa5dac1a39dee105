/*
 * Holds a status code and body text, plus an optional Long that is null unless supplied.
 */
package com.calroren.rsxtream.device

data class HttpResponse internal constructor(
    val status: Int,
    val body: String,
    val serverEpochSeconds: Long? = null,
)
