package com.calroren.rsxtream.catalog

import kotlinx.serialization.Serializable

/**
 * A channel added by hand in the channel rules; a null [sort] orders first.
 */
@Serializable
class ManualChannel(
    val id: String,
    val name: String,
    val url: String,
    val category: String? = null,
    val logo: String? = null,
    val sort: Int? = null,
)
