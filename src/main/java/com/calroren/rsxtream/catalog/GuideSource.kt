/*
 * Says where a channel's guide comes from: either an XMLTV URL with a channel id or an Xtream
 * provider stream, both serializable.
 */
package com.calroren.rsxtream.catalog

import com.calroren.rsxtream.device.ProviderSource
import kotlinx.serialization.Serializable

@Serializable
sealed interface GuideSource {
    @Serializable
    class XmlTv(val url: String, val channelId: String) : GuideSource
    @Serializable
    class Xtream(val source: ProviderSource, val streamId: String) : GuideSource
}
