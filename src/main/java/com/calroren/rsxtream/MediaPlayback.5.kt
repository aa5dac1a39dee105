package com.calroren.rsxtream

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.calroren.rsxtream.catalog.ResumePoints

private fun saveProgress(
    resume: ResumePoints,
    customerId: String,
    item: PlaybackItem,
    session: PlaybackSession,
) {
    val player = session.player
    val ended = player.playbackState == Player.STATE_ENDED
    // Only a stream that actually started is worth recording. Backing out while
    // it is still buffering would otherwise overwrite a real resume point with
    // the position the film happened to load at.
    if (player.currentMediaItem == null) return
    // An ended stream is recorded even if it never showed a frame or cannot seek, so finishing a
    // film is never lost.
    if (!ended && (!session.firstFrame || !player.isCurrentMediaItemSeekable)) return

    resume.record(customerId, item.id, player.currentPosition, player.duration, ended)
}

private fun readFullscreen(fullscreen: MutableState<Boolean>): Boolean = fullscreen.value

private fun writeFullscreen(
    fullscreen: MutableState<Boolean>,
    value: Boolean,
) {
    fullscreen.value = value
}

// Saves the resume point before handing control back.
private fun leave(
    session: PlaybackSession,
    back: () -> Unit,
    resume: ResumePoints,
    customerId: String,
    item: PlaybackItem,
) {
    saveProgress(resume, customerId, item, session)
    back()
}

/**
 * Negative positions show as "0:00", and minutes are never wrapped into hours, so 3,725,000 ms
 * gives "62:05".
 */
fun elapsed(milliseconds: Long): String {
    val total = (milliseconds.coerceAtLeast(0L)) / 1000
    val minutes = total / 60
    return "$minutes:${(total % 60).toString().padStart(2, '0')}"
}
