/*
 * Checks ProgramGuide's two inputs, an XMLTV file and an Xtream short EPG, each loaded at a fixed
 * now. It also checks how JvmGuideFormats parses provider dates. Both paths keep only programmes
 * that have not yet finished, in start order, and raise ProviderFailure on input they cannot use.
 */
package com.calroren.rsxtream.catalog

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ProgramGuideTest {
    private val now = 1704110400L // 2024-01-01T12:00:00Z
    private val formats = JvmGuideFormats()

    /**
     * One gateway answers both the XMLTV address and the short-EPG page (stream 10, limit 20) with
     * the same text. The two helpers below differ only in the GuideSource they pass.
     */
    private fun guide(text: String, source: GuideSource) =
        runBlocking { ProgramGuide(PagesGateway("http://g/guide.xml" to text, "x?get_short_epg&stream_id=10&limit=20" to text), formats).load(source, now) }

    private fun xmltv(text: String) = guide(text, GuideSource.XmlTv("http://g/guide.xml", "a"))
    /**
     * Wraps the listings array in the epg_listings field that the Xtream path reads.
     */
    private fun xtream(listings: String) = guide("""{"epg_listings":$listings}""", GuideSource.Xtream(source("x"), "10"))

    @Test
    fun xmltvKeepsTheChannelsUnfinishedProgrammesInStartOrder() {
        val programs = xmltv(
            """<tv>
            <programme channel="a" start="20240101110000 +0000" stop="20240101115900 +0000"><title>Bitti</title></programme>
            <programme channel="a" start="20240101130000" stop="20240101140000"><title>Sonra</title><desc> Özet </desc></programme>
            <programme channel="b" start="20240101110000 +0000" stop="20240101140000 +0000"><title>Başka</title></programme>
            <programme channel="a" start="20240101140000 +0300" stop="20240101160000 +0300"><title> </title></programme>
            </tv>"""
        )
        // Bitti ended before now, and channel b's row is filtered out. The row with a blank title
        // becomes "Program".
        assertEquals(listOf("Program", "Sonra"), programs.map { it.title })
        // The +0300 row starts at 11:00 UTC (now - 3600) and sorts first. The row with no offset
        // is read as UTC, so 13:00 gives now + 3600.
        assertEquals(listOf(now - 3600, now + 3600), programs.map { it.start })
        // Descriptions are trimmed, and a missing one is null.
        assertEquals(listOf(null, "Özet"), programs.map { it.description })
    }

    @Test
    fun xmltvRejectsDoctypeAndBrokenXml() {
        // A document carrying a DOCTYPE is refused rather than resolved, and truncated XML also
        // fails.
        assertThrows(ProviderFailure::class.java) { xmltv("""<!DOCTYPE tv [<!ENTITY e SYSTEM "file:///etc/passwd">]><tv>&e;</tv>""") }
        assertThrows(ProviderFailure::class.java) { xmltv("<tv><programme channel=\"a\"") }
    }

    @Test
    fun providerDates() {
        // An ISO offset is applied, so +03:00 gives a time 3 hours earlier. A space-separated time
        // without an offset is taken as UTC. Unreadable or null text gives null.
        assertEquals(now - 10800, formats.parseProviderDate("2024-01-01T12:00:00+03:00"))
        assertEquals(now, formats.parseProviderDate("2024-01-01 12:00:00"))
        assertNull(formats.parseProviderDate("dün"))
        assertNull(formats.parseProviderDate(null))
    }

    @Test
    fun xtreamShortEpgDecodesBase64AndPrefersTimestamps() {
        val programs = xtream(
            """["junk",
            {"title":"SGFiZXJsZXI=","description":"Akşam bülteni","start":"2024-01-01 11:30:00","end":"2024-01-01 12:30:00"},
            {"title":"U3Bvcg==","start_timestamp":"${now + 1800}","stop_timestamp":"${now + 3600}","start":"bozuk"},
            {"title":"AAEC","start_timestamp":"${now + 3600}","stop_timestamp":"${now + 7200}"},
            {"start_timestamp":"${now + 7200}","stop_timestamp":"${now + 9000}"},
            {"title":"Boş","start_timestamp":"${now + 100}","stop_timestamp":"${now + 100}"},
            {"title":"Eski","start_timestamp":"${now - 7200}","stop_timestamp":"${now - 3600}"},
            {"title":"Başsız","end":"2024-01-01 13:00:00"}]"""
        )
        // "junk" is skipped. The base64 titles come out decoded while AAEC stays as sent, and a
        // row with no title becomes "Program".
        assertEquals(listOf("Haberler", "Spor", "AAEC", "Program"), programs.map { it.title })
        // The first row uses its start and end text (11:30 gives now - 1800) and is kept because
        // it is still running. The second row's timestamps win over its broken start. Boş has zero
        // length, Eski has ended and Başsız has no start, so all three are dropped.
        assertEquals(listOf(now - 1800, now + 1800, now + 3600, now + 7200), programs.map { it.start })
        // The plain-text description is kept exactly as given.
        assertEquals(listOf("Akşam bülteni", null, null, null), programs.map { it.description })
    }

    @Test
    fun xtreamKeepsTheFirstTwelveByStart() {
        // Fourteen unfinished rows arrive, with starts descending from now + 14.
        val programs = xtream((14 downTo 1).joinToString(",", "[", "]") { """{"start_timestamp":"${now + it}","stop_timestamp":"${now + 60}"}""" })
        // The rows are sorted by start and cut to the first twelve.
        assertEquals((1..12).map { now + it }, programs.map { it.start })
    }

    @Test
    fun xtreamWithoutListingsFails() {
        // Both an object without epg_listings and a bare array fail.
        assertThrows(ProviderFailure::class.java) { guide("""{"epg":[]}""", GuideSource.Xtream(source("x"), "10")) }
        assertThrows(ProviderFailure::class.java) { guide("[]", GuideSource.Xtream(source("x"), "10")) }
    }
}
