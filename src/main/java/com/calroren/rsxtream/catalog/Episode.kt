/*
 * Holds one episode's season, number, name and playable streams.
 */
package com.calroren.rsxtream.catalog

class Episode(val id: String, val season: Int, val number: Int, val name: String, val streams: List<LiveStream>)
