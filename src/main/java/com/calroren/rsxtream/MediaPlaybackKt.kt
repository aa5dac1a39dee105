package com.calroren.rsxtream

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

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
private fun onActionTapped(hasError: Boolean, session: PlaybackSession, interaction: MutableIntState) {
    // Plain Int addition, so past Int.MAX_VALUE the count wraps to Int.MIN_VALUE rather than
    // throwing.
    setInteractionCount(interaction, interactionCount(interaction) + 1)
    if (hasError) session.restart() else session.pauseOrPlay()
}
