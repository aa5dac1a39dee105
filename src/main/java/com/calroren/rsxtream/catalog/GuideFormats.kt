/*
 * Parses XMLTV text into programs, which may throw ProviderFailure, and parses provider date
 * strings into optional longs.
 */
package com.calroren.rsxtream.catalog

interface GuideFormats {
    @Throws(ProviderFailure::class)
    fun parseXmlTv(text: String, channelId: String, now: Long): List<Program>
    fun parseProviderDate(value: String?): Long?
}
