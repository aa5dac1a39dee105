/*
 * Checks `LiveCatalog.applyRules` on a fixed six-channel catalog. Rules are matched within their
 * own source, by provider id, by a partial id or by the full channel id. They can rename,
 * recategorise, set a logo, set the sort order and hide channels. Manual channels are added under
 * a source of their own.
 */
package com.calroren.rsxtream.catalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelRulesTest {
    /**
     * The id doubles as the name, and every channel has category id "7" and one AUTO stream.
     */
    private fun channel(id: String) = LiveChannel(id, id, "Kaynak", "Haber", listOf(LiveStream("http://127.0.0.1/$id.ts", StreamFormat.AUTO)), providerCategoryId = "7")

    /**
     * Two "s2" channels would clash with "s1" rules if matching ignored the source; the catalog
     * carries one unavailable source.
     */
    private val catalog = LiveCatalog(listOf("s1:xtream:101", "s1:m3u:id:abc:1", "s1:m3u:name:x:1", "s1:xtream:102", "s2:xtream:101", "s1:xtream:103").map(::channel), 1)

    @Test
    fun emptyRulesKeepTheCatalog() {
        // With no rules, the same instance comes back, not a copy.
        assertSame(catalog, catalog.applyRules(ChannelRules(1, emptyList(), emptyList())))
    }

    @Test
    fun overridesMatchWithinTheirSourceLeadInSortOrderAndHiddenAreDropped() {
        val result = catalog.applyRules(ChannelRules(1, emptyList(), listOf(
            ChannelRule("s1", "101", name = "Gece +18", category = "Spor", sort = 2),
            ChannelRule("s1", "abc", logo = "http://127.0.0.1/abc.png", sort = 1),
            ChannelRule("s1", "s1:xtream:103", sort = 3),
            ChannelRule("s1", "m3u:name:x:1", hidden = true),
        )))
        // Channels with a sort value come first, in sort order 1, 2, 3. The rest keep their
        // catalog order. The hidden name-keyed M3U channel is dropped, and the "s2" channel is
        // untouched by the "s1" "101" rule.
        assertEquals(
            listOf("s1:m3u:id:abc:1", "s1:xtream:101", "s1:xtream:103", "s1:xtream:102", "s2:xtream:101"),
            result.channels.map { it.id },
        )
        val (logo, renamed) = result.channels
        assertEquals("http://127.0.0.1/abc.png", logo.artwork)
        assertEquals("7", logo.providerCategoryId)
        // A rule that sets a category also clears the provider category id, while a logo-only rule
        // keeps "7".
        assertEquals(listOf("Gece +18", "Spor", null), listOf(renamed.name, renamed.group, renamed.providerCategoryId))
        // The renamed channel comes out adult.
        assertTrue(renamed.adult)
        assertEquals(1, result.unavailableSources)
    }

    @Test
    fun manualChannelsJoinUnderTheirOwnSource() {
        val result = LiveCatalog(listOf(channel("s1:xtream:1")), 0).applyRules(ChannelRules(1, listOf(
            ManualChannel("m1", "Yerel", "http://127.0.0.1/live.m3u8?token=1", category = "Yerel", sort = 5),
            ManualChannel("m2", "XXX Gece", "http://127.0.0.1/a.ts"),
        ), emptyList()))
        // Manual ids get a "manual:" prefix, and both manual channels come before the provider
        // channel.
        assertEquals(listOf("manual:m2", "manual:m1", "s1:xtream:1"), result.channels.map { it.id })
        val (adult, local) = result.channels
        assertEquals(listOf("Manuel kanallar", "Yerel"), listOf(local.source, local.group))
        // An .m3u8 URL gets `HLS`, while a .ts URL stays `AUTO`. The "XXX" name comes out adult
        // and has no group.
        assertEquals(StreamFormat.HLS, local.streams.single().format)
        assertFalse(local.adult)
        assertEquals(StreamFormat.AUTO, adult.streams.single().format)
        assertTrue(adult.adult)
        assertNull(adult.group)
    }
}
