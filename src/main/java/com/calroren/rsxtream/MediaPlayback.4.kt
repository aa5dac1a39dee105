package com.calroren.rsxtream

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.media3.common.PlaybackException
import com.calroren.rsxtream.catalog.ResumePoints
import kotlinx.coroutines.delay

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
    val session = rememberPlaybackSession(lifecycle, { saveProgress(resume, customerId, item, it) }, reportError)
    var fullscreen by remember { mutableStateOf(false) }

    LaunchedEffect(item) {
        // Reopens only when the item changes; with no stored resume point, playback starts at 0.
        session.open(item.streams, resume.position(customerId, item.id) ?: 0L)
    }
    LaunchedEffect(session, item) {
        // Saves every 5 seconds until this effect is cancelled when the screen leaves composition
        // or the session or item changes, so a crash loses at most about 5 seconds of progress.
        while (true) {
            delay(5_000)
            saveProgress(resume, customerId, item, session)
        }
    }
    // Keyed on phase, so this runs on each phase change and saves only when the phase reaches 4.
    LaunchedEffect(session.phase) { if (session.phase == 4) saveProgress(resume, customerId, item, session) }
    // Disabled in fullscreen, so back does not leave the screen there; fullscreen is ended through
    // the callback given to ImmersivePlayback.
    BackHandler(enabled = !fullscreen) { leave(session, back, resume, customerId, item) }
    ImmersivePlayback(enabled = fullscreen) { fullscreen = false }

    // Fullscreen draws only the video and skips the title row and safe-drawing padding.
    if (fullscreen) {
        VideoPanel(session, item.title, true, { fullscreen = false }, Modifier.fillMaxSize(), true)
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        // A square box counts as portrait.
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
            // In portrait the height follows the width at 16:9, so 360dp wide gives 202.5dp tall;
            // in landscape the video fills the remaining height.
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
