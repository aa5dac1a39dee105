package com.calroren.rsxtream.catalog

import kotlinx.serialization.Serializable

/**
 * Channel unit grouped from one or more live source entries.
 * [streams] holds the playable endpoints of the channel.
 * [adult] marks adult content.
 * [artwork] carries optional cover/logo art.
 * [guide] is the optional EPG source of the channel.
 * [providerCategoryId] keeps the provider's category membership.
 */
@Serializable
data class LiveChannel(val id: String, val name: String, val source: String, val group: String?, val streams: List<LiveStream>, val artwork: String? = null, val guide: GuideSource? = null, val adult: Boolean = false, val providerCategoryId: String? = null)
