/*
 * Loads up to twelve upcoming guide entries for one channel, either from an XMLTV document parsed
 * by GuideFormats or from the Xtream get_short_epg JSON action. Both branches build a Program
 * list, and one shared step then filters it, sorts it and trims it. For Xtream items, numeric
 * timestamps win over date strings, and title and description may arrive base64-encoded.
 */
package com.calroren.rsxtream.catalog

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class ProgramGuide(private val provider: ProviderGateway, private val formats: GuideFormats) {
    /**
     * After either branch, entries whose end is not after now or not after their start are
     * dropped, the rest sorted by start and cut to twelve; e.g. with now = 100, an entry 50..100
     * is removed.
     */
    suspend fun load(source: GuideSource, now: Long): List<Program> = when (source) {
        is GuideSource.XmlTv -> {
            val response = provider.get(source.url)
            formats.parseXmlTv(response.text, source.channelId, now)
        }
        is GuideSource.Xtream -> {
            // The request asks for up to 20 listings, while the shared filter keeps at most 12 of
            // them.
            val url = provider.xtreamApi(
                source.source,
                "get_short_epg",
                mapOf("stream_id" to source.streamId, "limit" to "20"),
            )
            val response = provider.get(url)
            // A root that is not an object, or a missing epg_listings array, throws
            // ProviderFailure; malformed JSON makes parseToJsonElement throw instead.
            val json = Json.parseToJsonElement(response.text.removePrefix("\uFEFF")) as? JsonObject
                ?: throw ProviderFailure()
            val listings = json["epg_listings"] as? JsonArray ?: throw ProviderFailure()
            // Non-object items are skipped, and an item with neither a usable start nor a usable
            // end value is dropped rather than failing the whole list.
            listings.asSequence()
                .filterIsInstance<JsonObject>()
                .mapNotNull { item ->
                    val start = item.text("start_timestamp")?.toLongOrNull()
                        ?: formats.parseProviderDate(item.text("start"))
                        ?: return@mapNotNull null
                    val end = item.text("stop_timestamp")?.toLongOrNull()
                        ?: formats.parseProviderDate(item.text("end"))
                        ?: return@mapNotNull null
                    // An untitled item gets the placeholder title "Program".
                    Program(
                        title = item.text("title").decode() ?: "Program",
                        start = start,
                        end = end,
                        description = item.text("description").decode(),
                    )
                }
                .toList()
        }
    }.asSequence().filter { it.end > now && it.end > it.start }.sortedBy { it.start }.take(12).toList()

    // Providers may send base64 text; use the decoded form only when it is readable, else keep the raw value.
    @OptIn(ExperimentalEncodingApi::class)
    private fun String?.decode(): String? = this?.let { text ->
        val decoded = runCatching { Base64.decode(text).decodeToString(throwOnInvalidSequence = true) }.getOrNull()
        // A failed base64 decode or invalid UTF-8 gives null, so the raw text is kept; decoded
        // text counts only if non-blank and free of non-whitespace control characters. Either
        // result is cut to 1500 characters.
        val readable = decoded?.takeIf { value ->
            value.isNotBlank() && value.all { !(Character.isISOControl(it) && !it.isWhitespace()) }
        }
        (readable ?: text).take(1500)
    }
}
