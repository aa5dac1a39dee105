package com.calroren.rsxtream

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import androidx.compose.runtime.withFrameNanos

@Composable
fun VideoPanel(
    session: PlaybackSession,
    title: String,
    fullscreen: Boolean,
    toggleFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
    seek: Boolean = false
) {
    // Keyed on fullscreen, so entering or leaving fullscreen always starts with the controls
    // shown.
    var controlsVisible by remember(fullscreen) { mutableStateOf(true) }
    var trackPickerVisible by remember { mutableStateOf(false) }
    var volumePickerVisible by remember { mutableStateOf(false) }
    var controlsHeight by remember { mutableIntStateOf(0) }
    var interactionCount by remember { mutableIntStateOf(0) }
    // Open pickers are closed when the session stops.
    LaunchedEffect(session.stopped) {
        if (session.stopped) {
            trackPickerVisible = false
            volumePickerVisible = false
        }
    }
    val overlayFocus = remember { FocusRequester() }
    val television = isTelevision()
    val inputModeManager = LocalInputModeManager.current
    // An ended stream is treated like a failure here: the UI stays visible and the play button
    // offers a replay.
    val hasError = session.failed || session.phase == Player.STATE_ENDED
    // The UI is forced visible while failed, ended or paused, whatever controlsVisible holds.
    val uiVisible = controlsVisible || hasError || !session.playRequested
    val shouldAutoHide = fullscreen &&
        uiVisible &&
        session.firstFrame &&
        session.playRequested &&
        !hasError &&
        !trackPickerVisible &&
        !volumePickerVisible
    // Keyed on interactionCount, so every tap, remote key or seek cancels the pending hide and
    // restarts the full delay. The effect is also cancelled as soon as shouldAutoHide turns false.
    LaunchedEffect(shouldAutoHide, interactionCount) {
        if (shouldAutoHide) {
            // The controls stay up longer on television: 5 s against 3.5 s elsewhere.
            delay(if (television) 5_000 else 3_500)
            controlsVisible = false
        }
    }
    val tvRemoteModifier = if (fullscreen && television) {
        Modifier.focusRequester(overlayFocus).onPreviewKeyEvent { event ->
            when {
                // Back is consumed on both key down and key up, so it never reaches the system.
                // Fullscreen toggles only on KeyUp, so one press toggles once.
                event.key == Key.Back -> {
                    if (event.type == KeyEventType.KeyUp) toggleFullscreen()
                    true
                }
                // Key-up and other non-down events pass through untouched.
                event.type != KeyEventType.KeyDown -> false
                event.key !in remoteKeys -> false
                else -> {
                    interactionCount++
                    if (uiVisible) false else {
                        controlsVisible = true
                        true
                    }
                }
            }
        }.focusable()
    } else {
        Modifier
    }
    val initialFocus = remember { FocusRequester() }
    // Keyboard input mode is needed for focus to be drawn on TV. Waiting one frame lets the newly
    // composed focus target attach before requestFocus. The play button takes focus when the UI is
    // visible; otherwise the overlay takes it so it still receives remote keys.
    LaunchedEffect(fullscreen, uiVisible, television) {
        if (fullscreen && television) {
            inputModeManager.requestInputMode(InputMode.Keyboard)
            withFrameNanos {}
            (if (uiVisible) initialFocus else overlayFocus).requestFocus()
        }
    }
    val shape = RoundedCornerShape(if (fullscreen) 0.dp else 14.dp)
    Box(
        modifier
            .clip(shape)
            .background(Color.Black)
            .then(tvRemoteModifier)
            .semantics { contentDescription = "Video oynatıcı" },
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    isClickable = false
                    isFocusable = false
                    keepScreenOn = true
                    player = session.player
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { playerView -> playerView.player = null },
            update = { playerView ->
                val bottomInset = if (uiVisible) controlsHeight else 0
                playerView.subtitleView?.let { subtitleView ->
                    if (subtitleView.paddingBottom != bottomInset) {
                        subtitleView.setPadding(
                            subtitleView.paddingLeft,
                            subtitleView.paddingTop,
                            subtitleView.paddingRight,
                            bottomInset
                        )
                    }
                }
            }
        )
        if (fullscreen) {
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(uiVisible) {
                        detectTapGestures {
                            controlsVisible = !uiVisible
                            interactionCount++
                        }
                    }
            )
        }
        // The spinner shows until the first frame arrives and again during buffering. It never
        // shows once the session is stopped or in error.
        if (!session.stopped && !hasError && (!session.firstFrame || session.phase == Player.STATE_BUFFERING)) {
            CircularProgressIndicator(
                Modifier
                    .align(Alignment.Center)
                    .size(30.dp)
            )
        }
        if (uiVisible) {
            if (fullscreen) {
                Text(
                    title,
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = .88f), Color.Transparent)))
                        .displayCutoutPadding()
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { controlsHeight = it.height }
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .83f))))
                    .then(if (fullscreen) Modifier.safeDrawingPadding() else Modifier)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (seek) {
                    PlaybackSeek(session) { interactionCount++ }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                // The checks run in order, so a stopped session shows "Oynat" even if it has also
                // failed.
                val playActionLabel = when {
                    session.stopped -> "Oynat"
                    hasError -> "Tekrar oynat"
                    session.playRequested -> "Duraklat"
                    else -> "Oynat"
                }
                VideoAction(
                        if (playActionLabel == "Duraklat") R.drawable.ic_media_pause else R.drawable.ic_media_play,
                        playActionLabel,
                    Modifier.focusRequester(initialFocus)
                ) { playPauseClick(hasError, session) { interactionCount++ } }
                val phaseLabel = when {
                    session.stopped -> "Oynatma durdu"
                    session.failed -> "Yayın açılamadı"
                    session.phase == Player.STATE_ENDED -> "Oynatma sona erdi"
                    session.phase == Player.STATE_BUFFERING -> "Yükleniyor"
                    !session.playRequested -> "Duraklatıldı"
                    session.firstFrame -> "Oynatılıyor"
                    else -> "Yükleniyor"
                }
                Text(
                    phaseLabel,
                    Modifier
                        .weight(1f)
                        .padding(start = 6.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium
                )
                // The track button appears only when there is at least one audio or text group.
                val canPickTracks = session.tracks.groups.any {
                    it.type == C.TRACK_TYPE_AUDIO || it.type == C.TRACK_TYPE_TEXT
                }
                if (canPickTracks) {
                    VideoAction(R.drawable.ic_media_tracks, "Ses ve altyazı") {
                        trackPickerVisible = true
                    }
                }
                VideoAction(
                    if (session.volumeLevel == 0) R.drawable.ic_media_volume_off else R.drawable.ic_media_volume,
                    "Ses düzeyi"
                ) {
                    volumePickerVisible = true
                }
                VideoAction(
                        if (fullscreen) R.drawable.ic_media_exit else R.drawable.ic_media_fullscreen,
                        if (fullscreen) "Tam ekrandan çık" else "Tam ekran",
                        onClick = toggleFullscreen
                )
                }
            }
        }
    }
    // Closing a picker shows the controls again and restarts the hide timer.
    if (trackPickerVisible) {
        TrackPicker(session) {
            trackPickerVisible = false
            controlsVisible = true
            interactionCount++
        }
    }
    if (volumePickerVisible) {
        VolumePicker(session) {
            volumePickerVisible = false
            controlsVisible = true
            interactionCount++
        }
    }
}
