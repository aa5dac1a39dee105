package com.calroren.rsxtream

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.AudioAttributes
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.Log
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

internal val remoteKeys = setOf(
    Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight,
    Key.DirectionCenter, Key.Enter, Key.NumPadEnter,
)

@Composable
fun rememberPlaybackSession(
    lifecycle: Lifecycle,
    saveProgress: (PlaybackSession) -> Unit = {},
    reportError: (PlaybackException) -> Unit,
): PlaybackSession {
    val context = LocalContext.current
    // Callbacks are read through state so the player, built once per context, always calls the
    // latest lambdas without being rebuilt.
    val saveState = rememberUpdatedState(saveProgress)
    val errorState = rememberUpdatedState(reportError)
    val playback = remember(context) {
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
        val dataSources = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(12_000)
        PlaybackSession(
            ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSources))
                .setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(true)
                .build(),
            context,
        ) { errorState.value(it) }
    }
    DisposableEffect(playback, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> playback.foreground(true)
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                    // Save before backgrounding so the stored progress reflects the state at pause
                    // or stop.
                    saveState.value(playback)
                    playback.foreground(false, event == Lifecycle.Event.ON_STOP)
                }

                else -> Unit
            }
        }
        playback.player.addListener(playback)
        lifecycle.addObserver(observer)
        // addObserver replays only upward events, so a start below RESUMED gets no ON_PAUSE;
        // background the session explicitly here.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) playback.foreground(false)
        onDispose {
            lifecycle.removeObserver(observer)
            // Progress is saved before release, while the player still holds its position.
            saveState.value(playback)
            // Detach the listener before release so the released player calls nothing on the
            // session.
            playback.player.removeListener(playback)
            playback.player.release()
        }
    }
    return playback
}

@Composable
fun isTelevision(): Boolean =
    LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK ==
        Configuration.UI_MODE_TYPE_TELEVISION

@Composable
fun ImmersivePlayback(enabled: Boolean, exit: () -> Unit) {
    val activity = LocalActivity.current
    val television = isTelevision()
    BackHandler(enabled, exit)
    DisposableEffect(activity, enabled, television) {
        // Disabled or without an activity, nothing was changed, so dispose has nothing to undo.
        if (!enabled || activity == null) return@DisposableEffect onDispose { }
        val window = activity.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Captured before any change so dispose can restore the activity's own settings.
        val originalOrientation = activity.requestedOrientation
        val originalBehavior = controller.systemBarsBehavior
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Televisions keep their orientation; only other devices are forced to landscape.
        if (!television) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        onDispose { controller.show(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = originalBehavior
            if (!television) activity.requestedOrientation = originalOrientation
        }
    }
}
