package com.calroren.rsxtream.catalog

import kotlinx.serialization.Serializable

/**
 * Single playable endpoint inside one channel.
 * [url] is the stream address; [format] is its stream format.
 */
@Serializable
class LiveStream(val url: String, val format: StreamFormat)
