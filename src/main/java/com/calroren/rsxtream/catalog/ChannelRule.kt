package com.calroren.rsxtream.catalog

import kotlinx.serialization.Serializable

/**
 * One row of user customization over a channel, identified by [sourceId] and
 * [stableKey]. The other fields (`name`, `logo`, `category`, `sort`, `hidden`)
 * are optional and default to `null`, `0` or `false`.
 */
@Serializable
class ChannelRule(
    val sourceId: String,
    val stableKey: String,
    val name: String? = null,
    val logo: String? = null,
    val category: String? = null,
    val sort: Int = 0,
    val hidden: Boolean = false,
)
