/*
 * Holds one playable entry with its display text and live streams.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.catalog.LiveStream

internal class PlaybackItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val streams: List<LiveStream>,
)
