package com.calroren.rsxtream.catalog

import kotlinx.serialization.Serializable

/**
 * A set of channel changes with a [revision]. It carries two sections:
 * [manual] channels and [overrides] of other channels.
 */
@Serializable
class ChannelRules(
    val revision: Int,
    val manual: List<ManualChannel>,
    val overrides: List<ChannelRule>,
)
