/*
 * Loads live TV channels from a list of provider sources into one LiveCatalog. A source is either
 * an M3U playlist or an Xtream-style JSON API. load runs every source at once through loadCatalog,
 * and loadSource dispatches on the source type. Each ProviderFailure or IllegalArgumentException
 * becomes null, which the catalog counts as an unavailable source. M3U text is parsed line by
 * line, carrying pending #EXTINF metadata to the next URL line; Xtream streams are read from
 * get_live_streams while categories load in parallel, and both paths cap a source at channelLimit
 * channels.
 */
package com.calroren.rsxtream.catalog

import com.calroren.rsxtream.device.ProviderSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class LiveCatalogLoader(
    private val provider: ProviderGateway
) {
    /**
     * coroutineScope supplies the scope for the async calls, so load returns only after every
     * source has finished.
     */
    internal suspend fun load(sources: List<ProviderSource>): LiveCatalog = coroutineScope {
        loadCatalog(sources, ::loadSource)
    }

    // Sources load concurrently; their channels are joined in source order and each null source counts as unavailable.
    private suspend fun CoroutineScope.loadCatalog(sources: List<ProviderSource>, load: suspend (ProviderSource) -> List<LiveChannel>?): LiveCatalog {
        // awaitAll keeps list order, so results[i] belongs to sources[i].
        val results = sources.map { async { load(it) } }.awaitAll()
        // Example: source A yields 3 channels and source B yields null, giving a catalog of 3
        // channels with an unavailable count of 1.
        return LiveCatalog(results.flatMap { it.orEmpty() }, results.count { it == null })
    }

    private suspend fun loadSource(source: ProviderSource): List<LiveChannel>? =
        try {
            // An unknown type returns null, so it is counted as unavailable just like a failed
            // load.
            when (source.type) {
                "M3U" -> {
                    // A missing url throws ProviderFailure, which the catch below turns into null.
                    val response = provider.get(source.url ?: throw ProviderFailure())
                    parseM3u(source, response)
                }
                "XTREAM" -> loadXtream(source)
                else -> null
            }
        } catch (error: ProviderFailure) {
            null
        } catch (error: IllegalArgumentException) {
            null
        }

    private fun parseM3u(source: ProviderSource, response: ProviderResponse): List<LiveChannel> {
        // Strips a leading byte order mark so the header check sees the real first character.
        val content = response.text.removePrefix("\uFEFF")
        // Takes the first non-blank trimmed line; empty content gives "", which fails the check
        // below.
        val firstLine = content.lineSequence().map(String::trim).firstOrNull { it.isNotEmpty() }.orEmpty()
        // Only a playlist header or a bare http(s) URL is accepted as the first line; anything
        // else fails the source.
        if (!firstLine.startsWith("#EXTM3U", ignoreCase = true) &&
            !firstLine.startsWith("http://", ignoreCase = true) &&
            !firstLine.startsWith("https://", ignoreCase = true)
        ) {
            throw ProviderFailure()
        }
        // An HLS media or master playlist is exposed as a single channel.
        if (content.lineSequence().any { line -> hlsTags.any(line.trimStart()::startsWith) }) {
            // The single channel streams the playlist's own response URL.
            return listOf(
                LiveChannel(
                    id = "${source.id}:hls",
                    name = source.name,
                    source = source.name,
                    group = null,
                    streams = listOf(LiveStream(response.url, StreamFormat.HLS)),
                    adult = adultLabel(source.name)
                )
            )
        }
        // x-tvg-url is preferred over url-tvg; only the first comma-separated entry is used,
        // resolved against the playlist URL.
        val xmltvUrl = attribute(firstLine, "x-tvg-url") ?: attribute(firstLine, "url-tvg")
        val defaultGuideUrl = xmltvUrl
            ?.substringBefore(',')
            ?.trim()
            ?.let { provider.resolve(response.url, it) }

        val channels = mutableListOf<LiveChannel>()
        // pendingInfo marks an #EXTINF still waiting for its URL line; the other pending fields
        // hold that entry's metadata until the URL line consumes them.
        var pendingInfo = false
        var pendingName: String? = null
        var pendingGroup: String? = null
        var pendingLogo: String? = null
        var pendingGuideId: String? = null
        var pendingAdult = false
        // Records a rejected URL line, so a playlist whose URLs were all rejected fails instead of
        // returning an empty list.
        var droppedUnsafe = false
        // Counts how often each identity has appeared, giving repeated channels distinct ids.
        val identityOccurrences = mutableMapOf<String, Int>()
        content.lineSequence().forEach { rawLine ->
            if (channels.size == channelLimit) return@forEach
            val line = rawLine.trim()
            when {
                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    // Two #EXTINF lines without a URL between them mark a malformed playlist.
                    if (pendingInfo) throw ProviderFailure()
                    pendingInfo = true
                    // Example: in #EXTINF:-1 group-title="News, Int",BBC the quoted comma is
                    // skipped, so the name is BBC.
                    val comma = metadataEnd(line)
                    val metadata = if (comma >= 0) line.substring(0, comma) else line
                    // Uses the text after the comma, falling back to tvg-name when that text is
                    // blank or absent.
                    pendingName = if (comma >= 0) {
                        line.substring(comma + 1).trim().ifBlank { null }
                    } else {
                        null
                    } ?: attribute(metadata, "tvg-name")
                    pendingGroup = attribute(metadata, "group-title")
                    pendingLogo = attribute(metadata, "tvg-logo")?.let { provider.resolve(response.url, it) }
                    pendingGuideId = attribute(metadata, "tvg-id")?.trim()?.ifBlank { null }
                    pendingAdult = adultFlag(attribute(metadata, "adult")) ||
                        adultFlag(attribute(metadata, "is-adult"))
                }
                // #EXTGRP replaces the group; a blank value keeps the previous one.
                line.startsWith("#EXTGRP:", ignoreCase = true) ->
                    pendingGroup = line.substringAfter(':').trim().ifBlank { pendingGroup }
                // Any non-blank, non-comment line is a stream URL, even without a preceding
                // #EXTINF, in which case all pending fields are empty.
                line.isNotBlank() && !line.startsWith('#') -> {
                    // Lines containing <, >, a double quote or control characters are rejected
                    // before being resolved.
                    val safeStreamUrl = line
                        .takeUnless { value -> value.any { it in "<>\"" || it.isISOControl() } }
                        ?.let { value -> provider.resolve(response.url, value) }
                    if (safeStreamUrl != null) {
                        // The fallback number is one more than the channels kept so far, e.g. the
                        // third kept channel is Kanal 3.
                        val label = safeLabel(pendingName) ?: "Kanal ${channels.size + 1}"
                        val identity = pendingGuideId?.let { "id:$it" } ?: "name:$label"
                        // Example: two unnamed-id entries labelled News get ids ending name:News:1
                        // and name:News:2.
                        val occurrence = identityOccurrences.merge(identity, 1, Int::plus) ?: 1
                        // A guide is attached only when the entry has a tvg-id and the header
                        // supplied a guide URL.
                        channels += LiveChannel(
                            id = "${source.id}:m3u:$identity:$occurrence",
                            name = label,
                            source = source.name,
                            group = safeLabel(pendingGroup),
                            streams = listOf(
                                LiveStream(
                                    safeStreamUrl,
                                    if (safeStreamUrl.substringBefore('?')
                                            .endsWith(".m3u8", ignoreCase = true)
                                    ) {
                                        StreamFormat.HLS
                                    } else {
                                        StreamFormat.AUTO
                                    }
                                )
                            ),
                            artwork = pendingLogo,
                            guide = pendingGuideId?.let { id ->
                                defaultGuideUrl?.let { GuideSource.XmlTv(it, id) }
                            },
                            adult = pendingAdult ||
                                adultLabel(pendingGroup) ||
                                adultLabel(label) ||
                                adultLabel(source.name)
                        )
                    } else {
                        droppedUnsafe = true
                    }
                    // Pending state is cleared after every URL line, whether it was kept or
                    // dropped.
                    pendingInfo = false
                    pendingName = null
                    pendingGroup = null
                    pendingLogo = null
                    pendingGuideId = null
                    pendingAdult = false
                }
            }
        }
        // A trailing #EXTINF with no URL, or only rejected URLs, fails the whole source.
        if (pendingInfo || (droppedUnsafe && channels.isEmpty())) throw ProviderFailure()
        return channels
    }

    /**
     * Categories load alongside the stream list; a failure fetching the stream list propagates to
     * loadSource.
     */
    private suspend fun loadXtream(source: ProviderSource): List<LiveChannel> = coroutineScope {
        val categories = async { xtreamGroups(source) }
        val url = provider.xtreamApi(source, "get_live_streams")
        val content = provider.get(url).text
        parseXtream(source, content, categories.await())
    }

    /**
     * Returns null on failure rather than failing, leaving parseXtream to decide whether
     * categories were needed.
     */
    private suspend fun xtreamGroups(
        source: ProviderSource
    ): Map<String, LiveCategory>? = try {
        val url = provider.xtreamApi(source, "get_live_categories")
        val content = provider.get(url).text
        val array = Json.parseToJsonElement(content.removePrefix("\uFEFF")) as? JsonArray
            ?: throw ProviderFailure()
        // Items missing an id or a name are dropped; a repeated id keeps its last entry through
        // toMap.
        array.filterIsInstance<JsonObject>().mapNotNull { item ->
            val id = item.text("category_id") ?: return@mapNotNull null
            id to LiveCategory(item.label("category_name") ?: return@mapNotNull null, adult = adultFlag(item.text("is_adult")))
        }.toMap()
    } catch (error: ProviderFailure) {
        null
    } catch (error: IllegalArgumentException) {
        null
    }

    private fun parseXtream(
        source: ProviderSource,
        content: String,
        categories: Map<String, LiveCategory>?
    ): List<LiveChannel> {
        val array = Json.parseToJsonElement(content.removePrefix("\uFEFF")) as? JsonArray
            ?: throw ProviderFailure()
        val seenIds = mutableSetOf<String>()
        // The sequence is lazy, so take(channelLimit) stops parsing once the limit is reached, and
        // a non-empty array that yields no channels fails.
        return array.asSequence().mapNotNull { value ->
            val item = value as? JsonObject ?: return@mapNotNull null
            val id = item.string("stream_id") ?: return@mapNotNull null
            // stream_id must be 1 to 20 digits; a stream_type other than live is excluded, while a
            // missing type is accepted.
            if (!id.matches(streamId) || item.string("stream_type")?.let { it != "live" } == true) {
                return@mapNotNull null
            }
            // Only the first item with a given stream id is kept.
            if (!seenIds.add(id)) return@mapNotNull null
            val categoryId = item.text("category_id")
            val knownCategory = categories?.let { categoryId?.let(it::get) }
            // Without categories, a stream referring to a real category fails the source;
            // uncategorised streams with id 0 or none still pass.
            if (categories == null && categoryId != null && categoryId != "0") throw ProviderFailure()
            // The category list's name wins over the stream's own category_name.
            val category = knownCategory?.name ?: safeLabel(item.string("category_name"))
            val name = safeLabel(item.string("name")) ?: "Kanal $id"
            LiveChannel(
                id = "${source.id}:xtream:$id",
                name = name,
                source = source.name,
                group = category,
                streams = listOf(
                    LiveStream(provider.xtreamStream(source, "live", id, "m3u8"), StreamFormat.HLS),
                    LiveStream(provider.xtreamStream(source, "live", id, "ts"), StreamFormat.AUTO)
                ),
                artwork = item.string("stream_icon")?.takeIf(String::isNotBlank)
                    ?.let { provider.resolve(source.url.orEmpty(), it) },
                guide = GuideSource.Xtream(source, id),
                adult = adultFlag(item.text("is_adult")) || knownCategory?.adult == true ||
                    adultLabel(category) || adultLabel(item.string("category_name")) ||
                    adultLabel(name) || adultLabel(source.name),
                providerCategoryId = categoryId?.takeUnless { it == "0" }
            )
        }.take(channelLimit).toList().also { if (array.isNotEmpty() && it.isEmpty()) throw ProviderFailure() }
    }

    // Index of the first comma outside double quotes, or -1.
    private fun metadataEnd(line: String): Int {
        // Each double quote toggles the state, with no handling of escaped quotes.
        var quoted = false
        line.forEachIndexed { index, character ->
            if (character == '"') quoted = !quoted
            if (character == ',' && !quoted) return index
        }
        return -1
    }

    /**
     * The attribute must begin the text or follow whitespace, so searching tvg-url does not match
     * inside x-tvg-url; matching ignores case and the value ends at the next quote.
     */
    private fun attribute(metadata: String, name: String): String? =
        Regex("""(?:^|\s)$name="([^"]*)"""", RegexOption.IGNORE_CASE)
            .find(metadata)
            ?.groupValues
            ?.get(1)

    /**
     * An object, an array or a JSON null gives null.
     */
    private fun JsonObject.string(name: String):
        String? = (this[name] as? JsonPrimitive)?.contentOrNull

    /**
     * Trims, cuts to 160 characters, and turns a blank result into null.
     */
    private fun safeLabel(label: String?): String? =
        label?.trim()?.take(160)?.ifBlank { null }

    private companion object {
        /**
         * The limit applies per source.
         */
        const val channelLimit = 30_000
        val streamId = Regex("[0-9]{1,20}")
        /**
         * Tags that mark content as an HLS playlist rather than a channel list.
         */
        val hlsTags = listOf(
            "#EXT-X-STREAM-INF:",
            "#EXT-X-TARGETDURATION:",
            "#EXT-X-MEDIA-SEQUENCE:",
            "#EXT-X-PART-INF:"
        )
    }

    /**
     * Name and adult flag of one entry from get_live_categories.
     */
    private class LiveCategory(val name: String, val adult: Boolean)
}
