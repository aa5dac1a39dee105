package com.calroren.rsxtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// State accessors used by the video panel (controls, track picker, volume picker, controls height,
// interaction count) and the tap handler that bumps the interaction count and then either restarts
// or toggles playback.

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

/**
 * Every tap counts as an interaction, even while playback has an error. The count is raised before
 * the session is touched, and an error makes the tap restart the session instead of toggling it.
 */
internal fun onActionTapped(hasError: Boolean, session: PlaybackSession, interaction: MutableIntState) {
    // Plain Int addition, so past Int.MAX_VALUE the count wraps to Int.MIN_VALUE rather than
    // throwing.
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
    // Starts at 0, so nothing is scheduled when the dialog opens.
    val idleSince = remember { mutableLongStateOf(0L) }
    // Read through updated state so the delayed call uses the latest close lambda, not the one
    // captured when the wait began.
    val dismiss = rememberUpdatedState(close)
    // Each new idleSince value cancels the running delay and starts a fresh 1.5 s wait, so only
    // the last adjustment dismisses. Zero means no timer; the dialog stays open until the first
    // adjustment.
    LaunchedEffect(idleSince.longValue) {
        if (idleSince.longValue != 0L) {
            delay(1500)
            dismiss.value()
        }
    }
    // The timestamp only serves as a changing key to restart the timer; its value is never read as
    // a time.
    fun adjusted() { idleSince.longValue = System.currentTimeMillis() }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Kapat") } },
        dismissButton = {
            TextButton(onClick = { session.toggleMute(); adjusted() }) {
                val muted by session.muted.collectAsState()
                Text(if (muted) "Sesi Aç" else "Sessiz")
            }
        },
        title = { Text("Ses Seviyesi") },
        text = {
            Column {
                Text("%${session.volumeLevel}")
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
