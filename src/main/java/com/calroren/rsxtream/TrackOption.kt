/*
 * Pairs a media3 Tracks.Group and an index with a text label.
 */
package com.calroren.rsxtream

import androidx.media3.common.Tracks

class TrackOption(
    val group: Tracks.Group,
    val index: Int,
    val label: String,
)
