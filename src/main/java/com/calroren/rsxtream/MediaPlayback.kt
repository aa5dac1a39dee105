/*
 * Builds the video playback screen. A remembered PlaybackSession wraps an ExoPlayer tied to the
 * host lifecycle; MediaPlayback opens the item's streams at its saved resume point and keeps
 * saving progress. VideoPanel draws the player with overlay controls, a seek bar and track and
 * volume pickers. Fullscreen is a Boolean held by MediaPlayback: turning it on swaps the layout
 * for one full-size VideoPanel, and ImmersivePlayback hides the system bars and, off TV, locks
 * landscape. VideoPanel keeps an interaction counter, bumped by taps, keys, scrubbing and the
 * pickers, and each change restarts the controls' auto-hide timer.
 */
package com.calroren.rsxtream

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Log
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.calroren.rsxtream.catalog.ResumePoints
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Keys that VideoPanel's fullscreen TV key handler counts as remote navigation; any other key is
 * passed through untouched.
 */
internal val remoteKeys = setOf(
    Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight,
    Key.DirectionCenter, Key.Enter, Key.NumPadEnter,
)

/**
 * Creates one PlaybackSession per Context and binds it to the lifecycle. The player is paused into
 * the background on pause or stop, and released when this leaves composition.
 */
@Composable
fun rememberPlaybackSession(
    lifecycle: Lifecycle,
    saveProgress: (PlaybackSession) -> Unit = {},
    reportError: (PlaybackException) -> Unit,
): PlaybackSession {
    val context = LocalContext.current
    // Both callbacks are held through rememberUpdatedState, so the player, built only once, always
    // calls the latest lambdas without being rebuilt when the caller recomposes.
    val saveState = rememberUpdatedState(saveProgress)
    val errorState = rememberUpdatedState(reportError)
    // Keyed on context only, so a new ExoPlayer is built only when the Context changes, not on
    // every recomposition.
    val playback = remember(context) {
        // Turns off media3's internal logging globally, for every player in the process, not just
        // this one.
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
        // Network reads give up after a 10 s connect timeout or a 12 s read timeout, and then
        // surface as a PlaybackException through reportError.
        val dataSources = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(12_000)
        // The `true` passed with the audio attributes asks ExoPlayer to manage audio focus itself.
        // Noisy-audio handling pauses playback when output leaves headphones.
        PlaybackSession(
            ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSources))
                .setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(true)
                .build(),
            context,
        ) { errorState.value(it) }
    }
    // Keyed on playback and lifecycle, so a new session or a new lifecycle removes the old
    // observer and releases the old player before wiring up the new ones.
    DisposableEffect(playback, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> playback.foreground(true)
                // Progress is saved before foreground(false) runs, so the position is read while
                // the player is still in its playing state. The second argument tells the session
                // whether this was a stop rather than just a pause.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                    saveState.value(playback)
                    playback.foreground(false, event == Lifecycle.Event.ON_STOP)
                }

                else -> Unit
            }
        }
        // The session itself is registered as the player's listener, which is how its phase,
        // firstFrame and tracks values follow the player.
        playback.player.addListener(playback)
        lifecycle.addObserver(observer)
        // addObserver replays ON_RESUME only if the lifecycle is already resumed. When it is only
        // created or started, the session would otherwise never hear that it is in the background,
        // so it is told directly.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) playback.foreground(false)
        // Order matters here: the observer goes first so no late event touches a released player,
        // and the progress save runs before release because saveProgress reads the player's
        // position.
        onDispose {
            lifecycle.removeObserver(observer)
            saveState.value(playback)
            playback.player.removeListener(playback)
            playback.player.release()
        }
    }
    return playback
}

/**
 * True only when the UI mode type bits equal the television type. Compose re-reads it when the
 * configuration changes.
 */
@Composable
fun isTelevision(): Boolean =
    LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK ==
        Configuration.UI_MODE_TYPE_TELEVISION

/**
 * While enabled, it hides the system bars and locks sensor landscape (except on TV), and routes
 * the back gesture to exit.
 */
@Composable
fun ImmersivePlayback(enabled: Boolean, exit: () -> Unit) {
    val activity = LocalActivity.current
    val television = isTelevision()
    // Registered only while enabled, so back leaves fullscreen instead of reaching MediaPlayback's
    // own handler, which is disabled in fullscreen.
    BackHandler(enabled, exit)
    DisposableEffect(activity, enabled, television) {
        // When disabled or without an activity, nothing is changed, so the empty dispose has
        // nothing to restore.
        if (!enabled || activity == null) return@DisposableEffect onDispose { }
        val window = activity.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // The orientation and bar behavior are captured before being changed, so onDispose can
        // restore exactly what the activity had rather than a default.
        val originalOrientation = activity.requestedOrientation
        val originalBehavior = controller.systemBarsBehavior
        // With transient bars, a swipe shows the hidden system bars briefly without leaving
        // immersive mode.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        if (!television) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Runs when enabled turns false, the activity changes or this leaves composition. It shows
        // the bars again and puts back the captured behavior and orientation.
        onDispose { controller.show(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = originalBehavior
            if (!television) activity.requestedOrientation = originalOrientation
        }
    }
}

/**
 * Draws the PlayerView with an overlay of title, seek bar, play/pause, status text and buttons for
 * tracks, volume and fullscreen. The overlay auto-hides in fullscreen and is driven by D-pad keys
 * on TV.
 */
@Composable
fun VideoPanel(
    session: PlaybackSession,
    title: String,
    fullscreen: Boolean,
    toggleFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
    seek: Boolean = false
) {
    // Keyed on fullscreen, so the controls show again each time fullscreen is entered or left.
    var controlsVisible by remember(fullscreen) { mutableStateOf(true) }
    var trackPickerVisible by remember { mutableStateOf(false) }
    var volumePickerVisible by remember { mutableStateOf(false) }
    var controlsHeight by remember { mutableIntStateOf(0) }
    // Kept as a raw MutableIntState so onActionTapped can bump it. Any change restarts the
    // auto-hide LaunchedEffect below.
    val interaction = remember { mutableIntStateOf(0) }
    var interactionCount by interaction
    // When the session stops, any open picker is closed so no dialog stays over a stopped player.
    LaunchedEffect(session.stopped) {
        if (session.stopped) {
            trackPickerVisible = false
            volumePickerVisible = false
        }
    }
    val overlayFocus = remember { FocusRequester() }
    val television = isTelevision()
    val inputModeManager = LocalInputModeManager.current
    // An ended stream is handled like an error here, so the controls stay up and the main button
    // restarts playback.
    val hasError = session.failed || session.phase == Player.STATE_ENDED
    // The controls are forced visible whenever playback failed, ended or is paused, whatever
    // controlsVisible says.
    val uiVisible = controlsVisible || hasError || !session.playRequested
    val shouldAutoHide = fullscreen &&
        uiVisible &&
        session.firstFrame &&
        session.playRequested &&
        !hasError &&
        !trackPickerVisible &&
        !volumePickerVisible
    // Keyed on interactionCount as well, so each interaction cancels the pending delay and starts
    // it again. Example: a key press 3 s into the 3.5 s phone delay pushes hiding to 3.5 s after
    // that press.
    LaunchedEffect(shouldAutoHide, interactionCount) {
        if (shouldAutoHide) {
            delay(if (television) 5_000 else 3_500)
            controlsVisible = false
        }
    }
    // Applies only in fullscreen on TV. The whole panel becomes focusable so it can receive remote
    // keys even while the controls are hidden.
    val tvRemoteModifier = if (fullscreen && television) {
        Modifier.focusRequester(overlayFocus).onPreviewKeyEvent { event ->
            when {
                // Back is consumed on both key down and key up but acts only on key up, so one
                // press leaves fullscreen exactly once.
                event.key == Key.Back -> {
                    if (event.type == KeyEventType.KeyUp) toggleFullscreen()
                    true
                }
                event.type != KeyEventType.KeyDown -> false
                // Other keys are not consumed and reach their normal handlers.
                event.key !in remoteKeys -> false
                else -> {
                    // When the controls are hidden, the first remote press only reveals them and
                    // is consumed, so it does not trigger a button that the user cannot see.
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
    // On TV fullscreen, keyboard input mode is requested so focus is drawn. The frame wait lets
    // the focus targets attach before focus lands on the play button when the controls are
    // visible, or on the panel itself when they are hidden.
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
        // The PlayerView has its built-in controller off and is neither clickable nor focusable,
        // so taps and keys go to the Compose overlay. keepScreenOn holds the display awake while
        // it is attached.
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
        // The tap layer exists only in fullscreen; in the inline panel the controls never hide,
        // since auto-hide needs fullscreen.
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
        // The spinner shows while the session is running without error, either before the first
        // frame or during buffering.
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
                    // Scrubbing counts as interaction, so the controls do not hide while the
                    // slider is dragged.
                    PlaybackSeek(session) { interactionCount++ }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                // The order of checks decides the label: a stopped session offers play even after
                // an error, an error or ended stream offers retry, and only a running, requested
                // stream offers pause.
                val playActionLabel = when {
                    session.stopped -> "Oynat"
                    hasError -> "Tekrar oynat"
                    session.playRequested -> "Duraklat"
                    else -> "Oynat"
                }
                // The pause icon is picked by comparing against the label that only the
                // playRequested branch yields. This button is the initial focus target on TV.
                VideoAction(
                        if (playActionLabel == "Duraklat") R.drawable.ic_media_pause else R.drawable.ic_media_play,
                        playActionLabel,
                    Modifier.focusRequester(initialFocus)
                ) { onActionTapped(hasError, session, interaction) }
                // A paused session shows its paused status before the first frame check, and
                // before the first frame a playing session still reads as loading.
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
                // The track button appears only when the player reports at least one audio or text
                // group.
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
    // Closing either picker shows the controls again and bumps the count, so auto-hide waits its
    // full delay from that moment.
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

/**
 * A 44 dp round button on translucent black with a 22 dp white icon. The label doubles as the
 * icon's content description.
 */
@Composable
private fun VideoAction(
    resource: Int,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    FilledIconButton(
        onClick = onClick,
        modifier = modifier.size(44.dp),
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = Color.Black.copy(alpha = 0.6f),
            contentColor = Color.White,
        ),
    ) {
        Icon(
            painterResource(resource),
            label,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * Shows a slider and an elapsed/total time label only once the player reports a positive duration,
 * the session is seekable and it has not failed.
 */
@Composable
private fun PlaybackSeek(session: PlaybackSession, onScrub: () -> Unit) {
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    var scrubbing by remember { mutableStateOf<Float?>(null) }
    // Polls the player for its position and duration while this session is shown.
    LaunchedEffect(session) {
        while (true) {
            position = session.player.currentPosition
            // An unknown duration comes back negative from the player and is clamped to 0, which
            // keeps the slider hidden.
            duration = session.player.duration.coerceAtLeast(0L)
            delay(350)
        }
    }
    if (duration > 0L && session.seekable && !session.failed) {
        // While dragging, the drag value wins over the polled position so the thumb does not jump
        // back every 350 ms. Otherwise the position is clamped into range; example: position 95000
        // with duration 90000 shows 90000.
        val value = scrubbing ?: position.coerceIn(0L, duration).toFloat()
        Slider(
            value = value,
            onValueChange = {
                scrubbing = it
                onScrub()
            },
            valueRange = 0f..duration.toFloat(),
            onValueChangeFinished = {
                scrubbing?.let { session.player.seekTo(it.toLong()) }
                scrubbing = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            colors = SliderDefaults.colors(
                inactiveTrackColor = Color.White.copy(alpha = 0.3f),
            ),
        )
        Text(
            text = "${elapsed(scrubbing?.toLong() ?: position)} / ${elapsed(duration)}",
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}

// Marks the volume picker as just adjusted by resetting its idle timestamp.
private fun volumePickerAdjusted(idleSince: MutableLongState) {
    idleSince.longValue = SystemClock.elapsedRealtimeNanos()
}

// The main playback screen composable. It creates the session, starts and saves playback progress,
// tracks fullscreen state, and lays out either the fullscreen video or the wide or narrow panel
// with title and back button.
@Composable
internal fun MediaPlayback(
    item: PlaybackItem,
    lifecycle: Lifecycle,
    resume: ResumePoints,
    customerId: String,
    reportError: (PlaybackException) -> Unit,
    back: () -> Unit
) {
    // The save callback closes over resume, customerId and item, so lifecycle-driven saves record
    // under the current item.
    val session = rememberPlaybackSession(lifecycle, { saveProgress(resume, customerId, item, it) }, reportError)
    var fullscreen by remember { mutableStateOf(false) }

    LaunchedEffect(item) {
        // The stored resume position is used as the start offset, or 0 when there is none; a new
        // item reopens the session.
        session.open(item.streams, resume.position(customerId, item.id) ?: 0L)
    }
    // Saves every 5 s while this item plays; the loop is cancelled and restarted when the session
    // or item changes.
    LaunchedEffect(session, item) {
        while (true) {
            delay(5_000)
            saveProgress(resume, customerId, item, session)
        }
    }
    // Keyed on phase, so this runs on each phase change and saves only when the phase reaches
    // STATE_ENDED.
    LaunchedEffect(session.phase) { if (session.phase == Player.STATE_ENDED) saveProgress(resume, customerId, item, session) }
    // Disabled in fullscreen, where ImmersivePlayback's back handler leaves fullscreen instead of
    // leaving the screen.
    BackHandler(enabled = !fullscreen) { leave(session, back, resume, customerId, item) }
    ImmersivePlayback(enabled = fullscreen) { fullscreen = false }

    // Fullscreen draws only the full-size panel and returns early, so the header row is not
    // composed at all.
    if (fullscreen) {
        VideoPanel(session, item.title, true, { fullscreen = false }, Modifier.fillMaxSize(), true)
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        // Wider-than-tall space gives the video all remaining height; otherwise it takes the full
        // width at 16:9.
        val landscape = maxWidth > maxHeight
        Column(
            Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton({ leave(session, back, resume, customerId, item) }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                }
                Column(Modifier.weight(1f)) {
                    Text(item.title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(item.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            VideoPanel(
                session,
                item.title,
                false,
                { fullscreen = true },
                if (landscape) Modifier.weight(1f).fillMaxWidth() else Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                true
            )
        }
    }
}

/**
 * Records position, duration and an ended flag into the resume points for this customer and item.
 */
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
    // An ended stream is recorded whatever its seekability or first-frame state, so finishing
    // playback is always stored once a media item is loaded.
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
 * Formats milliseconds as minutes:seconds with two-digit seconds and no hour field. Example:
 * 125000 gives "2:05", 3725000 gives "62:05", and negatives give "0:00".
 */
fun elapsed(milliseconds: Long): String {
    val total = (milliseconds.coerceAtLeast(0L)) / 1000
    val minutes = total / 60
    return "$minutes:${(total % 60).toString().padStart(2, '0')}"
}

// State accessors for the video panel's controls, track picker, volume picker, controls height and
// interaction count (only the interaction count ones are used, by onActionTapped), and the tap
// handler that bumps the interaction count and then either restarts or toggles playback.

private fun controlsVisible(controls: MutableState<Boolean>) = controls.value

private fun setControlsVisible(controls: MutableState<Boolean>, visible: Boolean) {
    controls.value = visible
}

private fun trackPickerVisible(trackPicker: MutableState<Boolean>) = trackPicker.value

private fun setTrackPickerVisible(trackPicker: MutableState<Boolean>, visible: Boolean) {
    trackPicker.value = visible
}

private fun volumePickerVisible(volumePicker: MutableState<Boolean>) = volumePicker.value

private fun setVolumePickerVisible(volumePicker: MutableState<Boolean>, visible: Boolean) {
    volumePicker.value = visible
}

private fun controlsHeight(controlsHeight: MutableIntState) = controlsHeight.intValue

private fun setControlsHeight(controlsHeight: MutableIntState, height: Int) {
    controlsHeight.intValue = height
}

private fun interactionCount(interaction: MutableIntState) = interaction.intValue

private fun setInteractionCount(interaction: MutableIntState, value: Int) {
    interaction.intValue = value
}

internal fun onActionTapped(hasError: Boolean, session: PlaybackSession, interaction: MutableIntState) {
    // Bumping the shared counter restarts VideoPanel's auto-hide delay, which is keyed on it.
    setInteractionCount(interaction, interactionCount(interaction) + 1)
    if (hasError) session.restart() else session.pauseOrPlay()
}

/**
 * Volume picker: a slider plus ±10 step buttons and a mute toggle.
 * Auto-dismisses 1.5 s after the last adjustment; the timer is paused while
 * the slider is being dragged.
 */
@Composable
internal fun VolumePicker(session: PlaybackSession, close: () -> Unit) {
    // A value of 0 means no dismiss timer is pending; any other value starts one.
    val idleSince = remember { mutableLongStateOf(0L) }
    val dismiss = rememberUpdatedState(close)
    // Keyed on the timestamp, so each new adjustment cancels the running 1.5 s delay and starts it
    // again. Resetting to 0 cancels it without scheduling a dismiss.
    LaunchedEffect(idleSince.longValue) {
        if (idleSince.longValue != 0L) {
            delay(1500)
            dismiss.value()
        }
    }
    // Only the fact that the value is nonzero and has changed matters; the wall-clock time itself
    // is never read back.
    fun adjusted() { idleSince.longValue = System.currentTimeMillis() }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Kapat") } },
        dismissButton = {
            TextButton(onClick = { session.toggleMute(); adjusted() }) {
                // The mute text follows the session's muted state, so it switches as soon as
                // toggleMute changes it.
                val muted by session.muted.collectAsState()
                Text(if (muted) "Sesi Aç" else "Sessiz")
            }
        },
        title = { Text("Ses Seviyesi") },
        text = {
            Column {
                Text("%${session.volumeLevel}")
                // The 19 inner steps split 0..100 into 21 stops, so a drag rounds to a multiple of
                // 5.
                Slider(
                    value = session.volumeLevel.toFloat(),
                    onValueChange = {
                        // Stop the dismiss timer while dragging.
                        idleSince.longValue = 0L
                        session.adjustVolume(it.roundToInt())
                    },
                    valueRange = 0f..100f,
                    steps = 19, // 5-point steps
                    onValueChangeFinished = ::adjusted,
                )
                // ±10 steps; disabled at the limits.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each button moves the level by 10 from its current value and restarts the
                    // dismiss timer. It is disabled at 0 or at 100 respectively.
                    TextButton(
                        onClick = { session.adjustVolume(session.volumeLevel - 10); adjusted() },
                        enabled = session.volumeLevel > 0,
                    ) { Text("−10") }
                    TextButton(
                        onClick = { session.adjustVolume(session.volumeLevel + 10); adjusted() },
                        enabled = session.volumeLevel < 100,
                    ) { Text("+10") }
                }
            }
        },
    )
}
