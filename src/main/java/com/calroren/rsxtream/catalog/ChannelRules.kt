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

internal fun LiveCatalog.applyRules(rules: ChannelRules): LiveCatalog {
    // With no manual channels and no overrides, the same catalog is returned untouched.
    if (rules.manual.isEmpty() && rules.overrides.isEmpty()) return this
    val overridesBySource = rules.overrides.groupBy { it.sourceId }.mapValues { group -> group.value.associateBy { it.stableKey } }
    val ordered = mutableListOf<Pair<Int?, LiveChannel>>()
    val rest = mutableListOf<LiveChannel>()
    for (channel in channels) {
        val sourceId = channel.id.substringBefore(':')
        val channelKey = channel.id.substringAfter(':')
        val xtreamKey = channelKey.takeIf { it.startsWith("xtream:") }?.substringAfter(':')
        // For "m3u:id:abc:5" this gives "abc"; it stays null unless the key has the "m3u:id:"
        // prefix.
        val m3uGuideIdKey = channelKey.removePrefix("m3u:id:").substringBeforeLast(':').takeIf { channelKey.startsWith("m3u:id:") }
        // Match by full id first, then by the source-local key, then by the provider-specific short key
        val rule = overridesBySource[sourceId]?.let { map -> map[channel.id] ?: map[channelKey] ?: xtreamKey?.let(map::get) ?: m3uGuideIdKey?.let(map::get) }
        when {
            rule == null -> rest.add(channel)
            // Hidden channels are dropped from both lists.
            rule.hidden -> Unit
            else -> ordered.add(rule.sort to channel.copy(name = rule.name ?: channel.name, group = rule.category ?: channel.group, artwork = rule.logo ?: channel.artwork, adult = channel.adult || adultLabel(rule.name) || adultLabel(rule.category), providerCategoryId = if (rule.category != null) null else channel.providerCategoryId))
        }
    }
    for (channel in rules.manual) {
        val uri = channel.url.substringBefore('?')
        // The query string is cut first, so "x.m3u8?token=1" is still HLS.
        ordered.add(channel.sort to LiveChannel("manual:${channel.id}", channel.name, "Manuel kanallar", channel.category, listOf(LiveStream(channel.url, if (uri.endsWith(".m3u8", true)) StreamFormat.HLS else StreamFormat.AUTO)), channel.logo, adult = adultLabel(channel.name) || adultLabel(channel.category)))
    }
    // The sort is stable, with a null sort first. Overridden and manual channels lead, and
    // unmatched channels follow in their original order.
    return LiveCatalog(ordered.sortedBy { it.first }.map { it.second } + rest, unavailableSources)
}
