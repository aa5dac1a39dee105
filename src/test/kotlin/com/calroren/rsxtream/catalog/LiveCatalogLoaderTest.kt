/*
 * Tests how `LiveCatalogLoader` parses M3U playlists and Xtream live APIs through `PagesGateway`,
 * which serves fixed bodies by URL. The gateway builds Xtream API URLs as source id, `?`, action
 * and `&key=value` pairs, and stream URLs as source id/kind/id.extension. It resolves relative
 * links with `java.net.URI`. A source whose fetch or parse fails is counted in
 * `unavailableSources` and adds no channels, while other sources still load.
 */
package com.calroren.rsxtream.catalog

import com.calroren.rsxtream.device.ProviderSource
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** A provider that answers each URL from [pages]; an unknown URL fails like an unreachable provider. */
internal class PagesGateway(vararg pages: Pair<String, String>) : ProviderGateway {
    /**
     * Every requested URL, in order.
     */
    val asked = mutableListOf<String>()
    private val pages = mapOf(*pages)
    override suspend fun get(url: String): ProviderResponse {
        asked += url
        // An unknown URL throws `ProviderFailure`, which the loader sees as an unreachable
        // provider.
        return ProviderResponse(url, pages[url] ?: throw ProviderFailure())
    }
    override fun xtreamApi(source: ProviderSource, action: String?, parameters: Map<String, String>) =
        "${source.id}?$action" + parameters.entries.joinToString("") { "&${it.key}=${it.value}" }
    override fun xtreamStream(source: ProviderSource, kind: String, id: String, extension: String) = "${source.id}/$kind/$id.$extension"
    /**
     * Returns null when `URI` cannot parse the base or the target.
     */
    override fun resolve(base: String, target: String) = runCatching { URI(base).resolve(target).toString() }.getOrNull()
}

internal fun source(id: String, type: String = "XTREAM", url: String? = "http://$id/", priority: Int = 0) =
    ProviderSource(id, type, "Kaynak $id", priority, url)

class LiveCatalogLoaderTest {
    private fun load(vararg pages: Pair<String, String>, sources: List<ProviderSource>) =
        runBlocking { LiveCatalogLoader(PagesGateway(*pages)).load(sources) }

    // A single M3U source with id "m", so ids start with "m:m3u:".
    private fun m3u(text: String) = load("http://p/list.m3u" to text, sources = listOf(source("m", "M3U", "http://p/list.m3u")))

    @Test
    fun m3uReadsHeaderAttributesAndNames() {
        val channels = m3u(
            """
            ${"\uFEFF"}#EXTM3U x-tvg-url="guide.xml, other.xml"
            #EXTINF:-1 tvg-id="trt1" tvg-logo="logos/trt.png" group-title="Haber, Spor",TRT 1
            http://p/trt1.m3u8?token=1
            #EXTINF:-1 tvg-name="Yedek" x-tvg-id="no" is-adult="yes",
            #EXTGRP:Belgesel
            doc.ts
            #EXTINF:-1 tvg-id="trt1",${"A".repeat(200)}
            http://p/trt1b
            #EXTINF:-1,Kırık
            http://p/bad"url
            #EXTINF:-1 group-title="XXX",
            http://p/x
            """.trimIndent()
        ).channels
        // The id key is the tvg-id, then the tvg-name (x-tvg-id is not used), then the shown name,
        // with a counter for repeats such as trt1 :1 and :2. The entry with the broken URL is
        // skipped, so the fifth entry is only the fourth channel and gets the fallback name "Kanal
        // 4".
        assertEquals(listOf("m:m3u:id:trt1:1", "m:m3u:name:Yedek:1", "m:m3u:id:trt1:2", "m:m3u:name:Kanal 4:1"), channels.map { it.id })
        // Names are cut to 160 characters.
        assertEquals(listOf("TRT 1", "Yedek", "A".repeat(160), "Kanal 4"), channels.map { it.name })
        // A group-title is kept whole, comma included. #EXTGRP supplies the group when there is no
        // group-title.
        assertEquals(listOf("Haber, Spor", "Belgesel", null, "XXX"), channels.map { it.group })
        // Adult comes from is-adult="yes" and from the "XXX" group.
        assertEquals(listOf(false, true, false, true), channels.map { it.adult })
        // The relative "doc.ts" resolves against the playlist URL.
        assertEquals(listOf("http://p/trt1.m3u8?token=1", "http://p/doc.ts"), channels.take(2).map { it.streams.single().url })
        assertEquals(listOf(StreamFormat.HLS, StreamFormat.AUTO), channels.take(2).map { it.streams.single().format })
        assertEquals("http://p/logos/trt.png", channels[0].artwork)
        val guide = channels[0].guide as GuideSource.XmlTv
        // The guide takes the first entry of the comma-separated x-tvg-url, resolved against the
        // playlist, keyed by tvg-id; the entry without a tvg-id gets no guide.
        assertEquals(listOf("http://p/guide.xml", "trt1"), listOf(guide.url, guide.channelId))
        assertEquals(null, channels[1].guide)
    }

    @Test
    fun m3uWithoutHeaderOrAsHlsPlaylist() {
        // Bare URL lines, with no #EXTM3U header, become "Kanal 1", "Kanal 2".
        assertEquals(listOf("Kanal 1", "Kanal 2"), m3u("http://p/a.ts\nhttp://p/b.ts").channels.map { it.name })
        // A playlist with #EXT-X-TARGETDURATION is an HLS media playlist. It becomes one channel,
        // id "m:hls", named after the source, whose stream is the playlist URL itself.
        val hls = m3u("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg1.ts").channels.single()
        assertEquals(listOf("m:hls", "Kaynak m", "http://p/list.m3u"), listOf(hls.id, hls.name, hls.streams.single().url))
        assertEquals(StreamFormat.HLS, hls.streams.single().format)
    }

    @Test
    fun m3uStopsAtChannelLimit() {
        // Of 30,001 URL lines, only 30,000 channels are kept.
        assertEquals(30_000, m3u((1..30_001).joinToString("\n") { "http://p/$it" }).channels.size)
    }

    @Test
    fun malformedM3uFailsItsSource() {
        // Each case fails the whole source: HTML, an #EXTINF followed by another #EXTINF, an
        // #EXTINF with no URL at the end, or a URL containing "<>". Unlike `bad"url` above, which
        // only drops its own entry.
        listOf(
            "<html>not a playlist</html>",
            "#EXTM3U\n#EXTINF:-1,A\n#EXTINF:-1,B\nhttp://p/b",
            "#EXTM3U\n#EXTINF:-1,A\nhttp://p/a\n#EXTINF:-1,B",
            "#EXTM3U\n#EXTINF:-1,A\nhttp://p/<a>",
        ).forEach { assertEquals(it, 1, m3u(it).unavailableSources) }
    }

    @Test
    fun xtreamMapsCategoriesAndSkipsBadItems() {
        val channels = load(
            "x?get_live_categories" to """[{"category_id":"1","category_name":"Haber"},{"category_id":"2","category_name":"Gece","is_adult":"1"},{"category_id":"3"}]""",
            "x?get_live_streams" to """["junk",{"stream_id":10,"name":"TRT","category_id":"1","stream_icon":"/i.png"},
                {"stream_id":11,"name":" ","category_id":"2"},{"stream_id":10,"name":"dup"},{"stream_id":"x1","name":"bad"},
                {"stream_id":12,"stream_type":"movie"},{"stream_id":13,"name":"Film","category_id":"0","category_name":"Sinema"}]""",
            sources = listOf(source("x")),
        ).channels
        // "junk" is skipped, as are the duplicate stream_id 10, the non-numeric "x1" and the
        // "movie" item. A blank name becomes "Kanal 11".
        assertEquals(listOf("x:xtream:10", "x:xtream:11", "x:xtream:13"), channels.map { it.id })
        assertEquals(listOf("TRT", "Kanal 11", "Film"), channels.map { it.name })
        // A category id maps to its name from the category list. Category "0" takes the item's own
        // category_name and leaves no provider category id.
        assertEquals(listOf("Haber", "Gece", "Sinema"), channels.map { it.group })
        assertEquals(listOf("1", "2", null), channels.map { it.providerCategoryId })
        // Adult comes from the category's is_adult "1".
        assertEquals(listOf(false, true, false), channels.map { it.adult })
        // Each Xtream channel gets an .m3u8 stream and then a .ts fallback, and its icon resolves
        // against the source URL.
        assertEquals(listOf("x/live/10.m3u8", "x/live/10.ts"), channels[0].streams.map { it.url })
        assertEquals(listOf(StreamFormat.HLS, StreamFormat.AUTO), channels[0].streams.map { it.format })
        assertEquals("http://x/i.png", channels[0].artwork)
        assertEquals("10", (channels[0].guide as GuideSource.Xtream).streamId)
    }

    @Test
    fun xtreamFailures() {
        // Only the streams page exists, so the category fetch fails.
        fun xtream(streams: String) = load("x?get_live_streams" to streams, sources = listOf(source("x")))
        // Without the category list only uncategorised items can load.
        assertEquals(1, xtream("""[{"stream_id":1,"name":"A","category_id":"4"}]""").unavailableSources)
        assertEquals(1, xtream("""[{"stream_id":1,"name":"A","category_id":"0"}]""").channels.size)
        // An empty list is a valid source with no channels.
        assertEquals(0, xtream("[]").unavailableSources)
        // A JSON object, a list whose only item is unusable, or text that is not JSON each fail
        // the source.
        assertEquals(1, xtream("""{"user_info":{}}""").unavailableSources)
        assertEquals(1, xtream("""[{"stream_id":"abc"}]""").unavailableSources)
        assertEquals(1, xtream("not json").unavailableSources)
    }

    @Test
    fun catalogJoinsSourcesInOrderAndCountsUnavailable() {
        val catalog = load(
            "x?get_live_streams" to """[{"stream_id":1,"name":"X1"}]""",
            "http://p/list.m3u" to "http://p/a.ts",
            sources = listOf(source("x"), source("dead", "M3U", "http://dead/"), source("m", "M3U", "http://p/list.m3u"), source("s", "STALKER"), source("n", "M3U", null)),
        )
        // Channels follow the source order. "dead" has no page, "s" is a STALKER source and "n"
        // has no URL, which gives three unavailable sources.
        assertEquals(listOf("X1", "Kanal 1"), catalog.channels.map { it.name })
        assertEquals(3, catalog.unavailableSources)
    }
}
