/*
 * Runs one ExoPlayer over a list of alternative sources for the same content, trying them in order
 * and reporting an error only after the last one fails. open stores the sources and loads the
 * first, or only records a stopped start position; restart, pauseOrPlay and foreground then drive
 * loading, pausing and releasing. The listener callbacks, once the session is registered with the
 * player, copy player state into Compose state for the UI. Volume is persisted in
 * SharedPreferences as a 0-100 level. Track choices are made by rebuilding the player's
 * TrackSelectionParameters.
 */
package com.calroren.rsxtream

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import com.calroren.rsxtream.catalog.LiveStream
import com.calroren.rsxtream.catalog.StreamFormat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlaybackSession(
    val player: ExoPlayer,
    context: Context,
    private val reportError: (PlaybackException) -> Unit,
) : Player.Listener {
    /**
     * Sources from the last non-empty open call, in the order they are tried.
     */
    private var streams = emptyList<LiveStream>()
    // Index into `streams` of the source being tried; a player error moves on to the next one.
    private var attempt = 0
    /**
     * True when open received a start position; only then are positions carried across fallbacks,
     * restarts and releases.
     */
    private var onDemand = false
    /**
     * While false, restart does nothing, player errors are ignored and a new attempt loads without
     * playing.
     */
    private var foreground = true
    // Bumped for every attempt so a first-frame callback from an earlier attempt is ignored.
    private var mediaId = 0L
    /**
     * Position restart resumes from while stopped; C.TIME_UNSET lets the player pick its default
     * start.
     */
    private var stoppedPosition = C.TIME_UNSET
    /**
     * True while sources are stored but not loaded: after open with autoPlay false, or after
     * foreground released the stream.
     */
    var stopped by mutableStateOf(false)
        private set

    // Volume is kept as a 0-100 level; `audibleLevel` is the last non-zero level, restored on unmute.
    private val audioSettings = context.applicationContext.getSharedPreferences("player_audio", Context.MODE_PRIVATE)
    /**
     * The lower bound 1 keeps unmute from restoring silence even if the stored value is 0.
     */
    private var audibleLevel = audioSettings.getInt("audible", 100).coerceIn(1, 100)
    var volumeLevel by mutableIntStateOf(audioSettings.getInt("level", 100).coerceIn(0, 100))
        private set
    /**
     * Mirrors volumeLevel == 0 and is updated only in adjustVolume.
     */
    private val mutedState = MutableStateFlow(volumeLevel == 0)
    val muted = mutedState.asStateFlow()

    init {
        // The player takes 0f to 1f, so a stored level of 40 becomes 0.4f.
        player.volume = volumeLevel / 100f
    }

    /**
     * Set for the current attempt only, and cleared each time a new attempt is opened.
     */
    var firstFrame by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    /**
     * Mirrors player.playWhenReady as last seen in onEvents.
     */
    var playRequested by mutableStateOf(true)
        private set
    var phase by mutableIntStateOf(Player.STATE_IDLE)
        private set
    var seekable by mutableStateOf(false)
        private set
    var tracks by mutableStateOf(Tracks.EMPTY)
        private set
    var trackParameters by mutableStateOf(player.trackSelectionParameters)
        private set

    /**
     * An empty list is ignored, leaving the previous sources and state untouched.
     */
    fun open(streams: List<LiveStream>, startPositionMs: Long? = null, autoPlay: Boolean = true) {
        if (streams.isEmpty()) return
        this.streams = streams
        onDemand = startPositionMs != null
        attempt = 0
        tracks = Tracks.EMPTY
        // Audio and text choices made for the previous item are dropped so they do not apply to
        // the new one.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build()
        // With autoPlay false the streams are only stored, as stopped at the start position;
        // restart() loads them later.
        if (autoPlay) {
            openAttempt(startPositionMs ?: C.TIME_UNSET)
        } else {
            stoppedPosition = startPositionMs ?: C.TIME_UNSET
            stopped = true
        }
    }

    fun restart() {
        // Each restart tries the sources again from the first.
        if (streams.isEmpty() || !foreground) return
        attempt = 0
        openAttempt(
            when {
                // For example, a release at 90000 ms resumes at 90000; a running on-demand item
                // restarts at its current position, while live or ended items use the default
                // start.
                stopped -> stoppedPosition
                onDemand && phase != Player.STATE_ENDED -> player.currentPosition
                else -> C.TIME_UNSET
            },
        )
    }

    fun pauseOrPlay() {
        // A stopped session is reloaded; otherwise playback is paused if requested, or resumed
        // only in the foreground.
        if (stopped) restart() else if (playRequested) player.pause() else if (foreground) player.play()
    }

    fun adjustVolume(level: Int) {
        volumeLevel = level.coerceIn(0, 100)
        // After setting 30 and then 0, toggleMute returns to 30.
        if (volumeLevel > 0) audibleLevel = volumeLevel
        player.volume = volumeLevel / 100f
        mutedState.value = volumeLevel == 0
        audioSettings.edit().putInt("level", volumeLevel).putInt("audible", audibleLevel).apply()
    }

    fun toggleMute() = adjustVolume(if (volumeLevel == 0) audibleLevel else 0)

    fun foreground(active: Boolean, releaseStream: Boolean = false) {
        foreground = active
        if (!active) player.pause()
        if (releaseStream) {
            if (!stopped && streams.isNotEmpty()) {
                // Saved before player.stop below, since stopping loses the position.
                stoppedPosition = if (onDemand && player.playbackState != Player.STATE_ENDED) player.currentPosition else C.TIME_UNSET
                stopped = true
                firstFrame = false
                failed = false
            }
            // Runs even when already stopped, so the player is always left empty.
            player.stop()
            player.clearMediaItems()
        }
    }

    fun chooseTrack(type: Int, override: TrackSelectionOverride? = null, disabled: Boolean = false) {
        // Each call replaces any earlier override for that track type, so at most one override set
        // here is active per type.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(type)
            .setTrackTypeDisabled(type, disabled)
            .apply { if (override != null) addOverride(override) }
            .build()
    }

    fun selectAutomatic(type: Int) = chooseTrack(type)

    fun disableTracks(type: Int) = chooseTrack(type, disabled = true)

    fun selectTrack(option: TrackOption) =
        chooseTrack(option.group.type, TrackSelectionOverride(option.group.mediaTrackGroup, option.index))

    private fun openAttempt(startPositionMs: Long) {
        stopped = false
        firstFrame = false
        failed = false
        phase = Player.STATE_BUFFERING
        val stream = streams[attempt]
        // The id is incremented before use, so every attempt gets a fresh id.
        val item = MediaItem.Builder().setUri(stream.url).setMediaId((++mediaId).toString()).apply {
            if (stream.format == StreamFormat.HLS) setMimeType(MimeTypes.APPLICATION_M3U8)
        }.build()
        player.setMediaItem(item, startPositionMs)
        player.prepare()
        // A source opened in the background is prepared but not played.
        player.playWhenReady = foreground
    }

    override fun onRenderedFirstFrame() {
        // Compares against the current attempt's id so a frame from an older item is ignored.
        if (player.currentMediaItem?.mediaId == mediaId.toString()) firstFrame = true
    }

    override fun onEvents(player: Player, events: Player.Events) {
        phase = player.playbackState
        // An item without video renders no frame; being ready is its start.
        if (phase == Player.STATE_READY && !player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) firstFrame = true
        seekable = player.isCurrentMediaItemSeekable
        playRequested = player.playWhenReady
        trackParameters = player.trackSelectionParameters
    }

    override fun onTracksChanged(tracks: Tracks) {
        this.tracks = tracks
    }

    /**
     * With three sources, failures advance attempt from 0 to 1 to 2; an error on the last sets
     * failed and calls reportError once.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (!foreground || stopped) return
        if (attempt < streams.lastIndex) {
            attempt++
            openAttempt(if (onDemand) player.currentPosition else C.TIME_UNSET)
        } else {
            failed = true
            reportError(error)
        }
    }
}
