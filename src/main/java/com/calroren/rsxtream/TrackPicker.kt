/*
 * Shows a dialog for choosing the audio or subtitle track of a PlaybackSession, with one tab for
 * each of the two track types. TrackPicker reads the session's tracks and selection parameters,
 * builds the rows for the open tab through options and trackLabel, and draws each row with
 * TrackRow. Clicks are handed straight to the session's selection methods. On television devices,
 * focus is moved to the audio tab once the dialog has had a few frames to appear.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.C.TRACK_TYPE_AUDIO
import androidx.media3.common.C.TRACK_TYPE_TEXT
import androidx.media3.common.Format
import androidx.media3.common.Tracks

import java.util.Locale

/**
 * Used both for language display names and for title-casing their first letter, so a lowercase i
 * becomes the dotted capital İ rather than I.
 */
private val turkish: Locale = Locale.forLanguageTag("tr")

@Composable
fun TrackPicker(session: PlaybackSession, dismiss: () -> Unit) {
    // Chosen once per dialog, because remember has no key: audio when any audio group exists,
    // otherwise subtitles, even when there are no text groups either.
    var type by remember {
        mutableIntStateOf(if (session.tracks.groups.any { it.type == TRACK_TYPE_AUDIO }) TRACK_TYPE_AUDIO else TRACK_TYPE_TEXT)
    }
    val params = session.trackParameters
    // Rebuilt only when the track list or the open tab changes, while params are read afresh on
    // every recomposition.
    val choices = remember(session.tracks, type) { options(session.tracks, type) }
    val disabled = type in params.disabledTrackTypes
    // One audio override clears Automatic on the audio tab but leaves it set on the subtitle tab.
    val automatic = !disabled && params.overrides.values.none { it.type == type }
    val television = isTelevision()
    val tabFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = dismiss) {
        val inputMode = LocalInputModeManager.current
        Surface(
            shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth().heightIn(max = 450.dp),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Parçalar", style = MaterialTheme.typography.titleLarge)
                // TabRow needs an index: 0 for audio and 1 for anything else, matching the order
                // of the two tabs below.
                TabRow(selectedTabIndex = if (type == TRACK_TYPE_AUDIO) 0 else 1, containerColor = Color.Transparent) {
                    Tab(
                        selected = type == TRACK_TYPE_AUDIO,
                        onClick = { type = TRACK_TYPE_AUDIO },
                        modifier = Modifier.focusRequester(tabFocus),
                        text = { Text("Ses") },
                    )
                    Tab(
                        selected = type == TRACK_TYPE_TEXT,
                        onClick = { type = TRACK_TYPE_TEXT },
                        text = { Text("Altyazı") },
                    )
                }
                // These two rows act on the whole type of the open tab, so their marks come from
                // params rather than from any track group.
                TrackRow("Otomatik", automatic) { session.selectAutomatic(type) }
                TrackRow("Kapalı", disabled) { session.disableTracks(type) }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Because && binds tighter than ||, a row counts as selected when its group's
                    // override lists its index while the type is enabled, or whenever the group
                    // reports that track as selected.
                    itemsIndexed(choices) { _, choice ->
                        val selected = !disabled &&
                            params.overrides[choice.group.mediaTrackGroup]?.trackIndices?.contains(choice.index) == true ||
                            choice.group.isTrackSelected(choice.index)
                        TrackRow(choice.label, selected) { session.selectTrack(choice) }
                    }
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    TextButton(onClick = dismiss) { Text("Tamam") }
                }
            }
        }
        // Keyed on type, so switching tabs reruns it and focus goes back to the audio tab, the
        // only tab with a requester.
        LaunchedEffect(television, type) {
            if (television) {
                // Waits three frames so the dialog content is composed and laid out and tabFocus
                // is attached before Touch and then Keyboard mode are requested.
                repeat(3) { withFrameNanos { } }
                inputMode.requestInputMode(InputMode.Touch)
                inputMode.requestInputMode(InputMode.Keyboard)
                // requestFocus throws when the requester is not attached to any node, and
                // runCatching turns that into a silent no-op.
                runCatching { tabFocus.requestFocus() }
            }
        }
    }
}

/**
 * The whole row is the click and focus target, and selected both fills the background and checks
 * the radio; active only adds the Etkin tag.
 */
@Composable
internal fun TrackRow(label: String, selected: Boolean, active: Boolean = false, choose: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // onFocusChanged comes before selectable so it observes the focus target that selectable adds,
    // and clip precedes background so the fill follows the rounded shape.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 42.dp).clip(shape)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .then(if (focused) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, shape) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .selectable(selected, role = Role.RadioButton, onClick = choose)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves the radio passive, so taps and key presses are handled once, by
        // the row's selectable.
        RadioButton(selected, null)
        Text(label, Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 6.dp), style = MaterialTheme.typography.bodyMedium)
        if (active) {
            Text("Etkin", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Lists every supported track of each group whose type matches, in group order and then track
 * order; when nothing matches, only the Otomatik and Kapalı rows remain.
 */
private fun options(tracks: Tracks, type: Int): List<TrackOption> {
    val rows = buildList {
        tracks.groups.forEach { group ->
            if (group.type == type) repeat(group.length) { index ->
                if (group.isTrackSupported(index)) add(TrackOption(group, index, trackLabel(group.getTrackFormat(index))))
            }
        }
    }
    // Example: labels Türkçe, Commentary, Türkçe become Türkçe · 1, Commentary, Türkçe · 3,
    // because the number is the position in the whole list, counted from 1.
    val duplicates = rows.groupingBy { it.label }.eachCount()
    // Labels that occur more than once get their position appended
    return rows.mapIndexed { index, row ->
        if (duplicates[row.label] == 1) row else TrackOption(row.group, row.index, "${row.label} · ${index + 1}")
    }
}

private fun trackLabel(format: Format): String {
    val name = format.label?.trim()?.takeIf(String::isNotEmpty)
    // Blank tags and the undetermined code und give no language, and a tag whose Turkish display
    // name comes out blank is dropped too.
    val language = format.language?.takeIf { it.isNotBlank() && it != "und" }?.let {
        Locale.forLanguageTag(it).getDisplayLanguage(turkish).takeIf(String::isNotBlank)
            ?.replaceFirstChar { first -> first.titlecase(turkish) }
    }
    // Both parts are joined only when they differ ignoring case, so a label equal to the language
    // name is not shown twice; label Commentary with language en gives Commentary, the separator,
    // then the Turkish name of English.
    return when {
        name != null && language != null && !name.equals(language, ignoreCase = true) -> "$name · $language"
        name != null -> name
        language != null -> language
        else -> "Parça"
    }
}
