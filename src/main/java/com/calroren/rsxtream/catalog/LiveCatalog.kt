package com.calroren.rsxtream.catalog

import kotlinx.serialization.Serializable

/**
 * The channel list and the unavailable-source count, serializable with kotlinx.serialization.
 */
@Serializable
internal class LiveCatalog(val channels: List<LiveChannel>, val unavailableSources: Int)
