/*
 * Renders a track picker panel with a title row and close button, two chips that switch a shared
 * track type between audio and subtitles, and a list of rows for that type. The mutable track type
 * is read by the chips, by the list key and by each row's click handler, so flipping a chip
 * rebuilds the list and points later session calls at the new type. Clicks go to PlaybackSession
 * to choose automatic selection, turn tracks off or pick one option, while the caller supplies the
 * flags, parameters and choices that decide which row shows as selected.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionParameters

/**
 * trackType holds the selected track type as a C.TRACK_TYPE_* value. Choices are listed as given
 * and are not filtered by that type here.
 */
@Composable
private fun TrackPickerContent(
    automatic: Boolean,
    session: PlaybackSession,
    disabled: Boolean,
    choices: List<TrackOption>,
    params: TrackSelectionParameters,
    dismiss: () -> Unit,
    tabFocus: FocusRequester,
    trackType: MutableIntState,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
        modifier =
            Modifier.padding(15.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The title takes weight 1f, so it fills the row and pushes the close button to the
            // far end.
            Text(
                text = "Ses ve altyazı",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Close only calls dismiss and changes no track state.
            TextButton(onClick = dismiss) { Text("Kapat") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the chip of the selected track type takes the tab focus requester
            FilterChip(
                selected = trackType.value == C.TRACK_TYPE_AUDIO,
                onClick = { trackType.value = C.TRACK_TYPE_AUDIO },
                label = { Text("Ses") },
                modifier =
                    if (trackType.value == C.TRACK_TYPE_AUDIO)
                        Modifier.focusRequester(tabFocus)
                    else Modifier,
            )
            FilterChip(
                selected = trackType.value == C.TRACK_TYPE_TEXT,
                onClick = { trackType.value = C.TRACK_TYPE_TEXT },
                label = { Text("Altyazı") },
                modifier =
                    if (trackType.value == C.TRACK_TYPE_TEXT)
                        Modifier.focusRequester(tabFocus)
                    else Modifier,
            )
        }
        // Keying on the track type throws away the list's composition, including its scroll
        // position, each time a chip changes the type, so the new list starts at the top.
        key(trackType.value) {
            // weight(1f, fill = false) lets the list grow up to the column's remaining height but
            // shrink to its content when short, and selectableGroup marks the rows as one
            // selection set for accessibility.
            LazyColumn(
                verticalArrangement =
                    Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .weight(1f, fill = false)
                    .selectableGroup(),
            ) {
                item {
                    AutomaticItem(automatic, session, trackType)
                }
                // Only subtitles get an off row; for audio the list starts with the automatic row
                // and then the choices.
                if (trackType.value == C.TRACK_TYPE_TEXT) {
                    item { DisabledItem(disabled, session, trackType) }
                }
                // Every given choice is listed whatever the type is, so the caller must pass the
                // choices that match trackType.
                items(choices) { option ->
                    TrackOptionItem(
                        option = option,
                        params = params,
                        disabled = disabled,
                        session = session,
                        trackType = trackType,
                    )
                }
                // With no choices the list still holds the automatic row, plus the off row for
                // subtitles, followed by this message.
                if (choices.isEmpty()) {
                    item { EmptyChoicesItem(trackType) }
                }
            }
        }
    }
}

/**
 * intValue is read inside the click lambda, so selectAutomatic gets the type that is current when
 * the row is clicked.
 */
@Composable
private fun AutomaticItem(automatic: Boolean, session: PlaybackSession, trackType: MutableIntState) =
    TrackRow("Otomatik", automatic) { session.selectAutomatic(trackType.intValue) }

/**
 * As with the automatic row, disableTracks receives the track type current at click time.
 */
@Composable
private fun DisabledItem(disabled: Boolean, session: PlaybackSession, trackType: MutableIntState) =
    TrackRow("Kapalı", disabled) { session.disableTracks(trackType.intValue) }

/**
 * Because && binds tighter than ||, a row is marked when tracks are not disabled and an override
 * for its group lists its index, or when the group reports the track as selected. For example,
 * with disabled true and an override listing index 2, row 2 shows as marked only if
 * isTrackSelected(2) is true.
 */
@Composable
private fun TrackOptionItem(option: TrackOption, params: TrackSelectionParameters, disabled: Boolean, session: PlaybackSession, trackType: MutableIntState) =
    TrackRow(
        option.label,
        !disabled && params.overrides[option.group.mediaTrackGroup]?.trackIndices?.contains(option.index) == true ||
            option.group.isTrackSelected(option.index),
    ) { session.selectTrack(option) }

/**
 * Any type other than audio gets the subtitle message.
 */
@Composable
private fun EmptyChoicesItem(trackType: MutableIntState) = Text(
    if (trackType.intValue == C.TRACK_TYPE_AUDIO) "Ses parçası yok" else "Altyazı yok",
    Modifier.padding(10.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)
