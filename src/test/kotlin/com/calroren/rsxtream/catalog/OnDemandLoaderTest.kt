/*
 * Checks how OnDemandLoader turns provider pages served by PagesGateway into a catalogue of movies
 * and series, and into one show's episode list. The first test gives four sources in mixed
 * priority and checks order, the dropping of bad rows, adult marking, stream URLs and the failure
 * count. The second checks episode sorting and the default values episodes get.
 */
package com.calroren.rsxtream.catalog

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OnDemandLoaderTest {
    @Test
    fun loadsXtreamSourcesByPriorityAndHoldsBackUncheckedTitles() {
        val gateway = PagesGateway(
            "b?get_vod_categories" to """[{"category_id":"5","category_name":"Aksiyon"},{"category_id":"6","category_name":"Gizli","is_adult":"1"}]""",
            "b?get_vod_streams" to """[{"stream_id":1,"name":"Film","category_id":"5","container_extension":"MKV","stream_icon":"p.png"},
                {"stream_id":2,"category_ids":[6],"container_extension":"../x"},{"stream_id":"abc"},{"stream_id":1,"name":"dup"}]""",
            // No series categories for b: titles with category ids are held back unless already adult.
            "b?get_series" to """[{"series_id":7,"name":"Dizi","category_id":"3"},{"series_id":8,"name":"Açık","genre":"Dram"},
                {"series_id":9,"name":"Yetişkin +18","category_id":"4"}]""",
            "a?get_vod_streams" to """[{"stream_id":3,"name":"A film","container_extension":"m3u8"}]""",
            "a?get_series" to """[{"series_id":"bad"}]""",
            "d?get_vod_streams" to "{}",
            "d?get_series" to "[]",
        )
        // The sources are passed out of order. The result lists b (priority 1) before a (2), d (3)
        // adds nothing, and the M3U source m is skipped.
        val catalog = runBlocking {
            OnDemandLoader(gateway).load(listOf(source("d", priority = 3), source("a", priority = 2), source("m", "M3U", priority = 0), source("b", priority = 1)))
        }
        // Ids take the form source:KIND:id. Stream "abc" is dropped because its id is not a
        // number, and the second row with id 1 ("dup") is dropped, so the first row wins.
        assertEquals(listOf("b:MOVIE:1", "b:MOVIE:2", "a:MOVIE:3"), catalog.movies.map { it.id })
        // Row 2 has no name, so it gets "İçerik" followed by its id.
        assertEquals(listOf("Film", "İçerik 2", "A film"), catalog.movies.map { it.name })
        assertEquals(listOf(listOf("Aksiyon"), listOf("Gizli"), emptyList()), catalog.movies.map { it.categories })
        // Row 2 is adult through category_ids [6], the category that b marks with is_adult.
        assertEquals(listOf(false, true, false), catalog.movies.map { it.adult })
        // Extensions are lowercased, so MKV becomes .mkv. The extension "../x" is not used and
        // .mp4 takes its place.
        assertEquals(listOf("b/movie/1.mkv", "b/movie/2.mp4", "a/movie/3.m3u8"), catalog.movies.map { it.streams.single().url })
        assertEquals(listOf(StreamFormat.AUTO, StreamFormat.AUTO, StreamFormat.HLS), catalog.movies.map { it.streams.single().format })
        // A relative stream_icon is resolved against the source host.
        assertEquals("http://b/p.png", catalog.movies[0].artwork)
        // Series 7 is held back, series 8 has no category id, and series 9 stays even though it
        // has category 4.
        assertEquals(listOf("b:SERIES:8", "b:SERIES:9"), catalog.series.map { it.id })
        // Series 8 has no category id, so it takes its genre as its category.
        assertEquals(listOf(listOf("Dram"), emptyList()), catalog.series.map { it.categories })
        // b's series held back, a's series with no usable row, d's movies not a list.
        assertEquals(3, catalog.failures)
        assertTrue(gateway.asked.none { it.startsWith("m") })
    }

    @Test
    fun episodesBySeasonAndNumber() {
        val show = CatalogTitle("b:SERIES:8", "8", "Açık", TitleKind.SERIES, null, null, source("b"))
        // Each call builds a fresh loader whose gateway answers only the series-info page for
        // series 8.
        fun episodes(json: String) = runBlocking { OnDemandLoader(PagesGateway("b?get_series_info&series_id=8" to json)).episodes(show) }
        val list = episodes(
            """{"episodes":{"1":[{"id":"12","episode_num":"2"},{"id":"11","episode_num":"1","container_extension":"mkv"},{"id":"11","episode_num":"9"},{"id":"x"}],
                "2":[{"id":"21","episode_num":"1","title":"Final","season":"0"}]}}"""
        )
        // Episodes are sorted by season, then by episode number. The repeated id 11 and the row
        // "x" are dropped.
        assertEquals(listOf("21", "11", "12"), list.map { it.id })
        // Row 21's own season field (0) outranks its "2" key.
        assertEquals(listOf(0, 1, 1), list.map { it.season })
        // A row without a title gets "Bölüm" followed by its episode number.
        assertEquals(listOf("Final", "Bölüm 1", "Bölüm 2"), list.map { it.name })
        assertEquals(listOf("b/series/21.mp4", "b/series/11.mkv", "b/series/12.mp4"), list.map { it.streams.single().url })
        // When episodes is an array instead of an object keyed by season, the episode is put in
        // season 0.
        assertEquals(0, episodes("""{"episodes":[{"id":"5","episode_num":"1"}]}""").single().season)
        // A reply with no episodes key raises ProviderFailure.
        assertThrows(ProviderFailure::class.java) { episodes("""{"info":{}}""") }
    }
}
