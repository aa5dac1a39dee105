package com.calroren.rsxtream

import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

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

@Composable
private fun PlaybackSeek(session: PlaybackSession, onScrub: () -> Unit) {
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // Holds the drag value in milliseconds, or null when not dragging.
    var scrubbing by remember { mutableStateOf<Float?>(null) }
    // Polls the player for its position and duration while this session is shown.
    LaunchedEffect(session) {
        // The loop ends only when the effect is cancelled, either by leaving composition or by a
        // new session.
        while (true) {
            position = session.player.currentPosition
            // A negative duration is clamped to 0, which keeps the slider hidden until a positive
            // length is known.
            duration = session.player.duration.coerceAtLeast(0L)
            delay(350)
        }
    }
    if (duration > 0L && session.seekable && !session.failed) {
        // While dragging, the drag value wins over the polled position, so the next poll does not
        // pull the thumb back. The position is clamped because it can fall outside 0..duration.
        val value = scrubbing ?: position.coerceIn(0L, duration).toFloat()
        // The player seeks only once, when the drag ends, with the float truncated to whole
        // milliseconds. onScrub fires on every drag step.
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
    // A monotonic clock, so wall-clock changes do not shift the idle time.
    idleSince.longValue = SystemClock.elapsedRealtimeNanos()
}
