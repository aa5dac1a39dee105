/*
 * Builds the live-TV watching screen: a playback session opened for the chosen channel's streams,
 * a program guide loaded through the activation model, and a channel browser for picking another
 * channel. LiveWatch owns the shared state (player, fullscreen flag, guide result, a clock
 * refreshed every 30 seconds and the list scroll state) and passes it down to the panels. It shows
 * only the video in fullscreen; otherwise it places the panels side by side on TV or wide
 * landscape, or stacks them. ChannelBrowser filters the channel list and can move focus to the
 * current channel's row once it is laid out. GuidePanel matches the guide against the clock to
 * find the current and next program.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle

import com.calroren.rsxtream.catalog.LiveCategories
import com.calroren.rsxtream.catalog.LiveChannel
import com.calroren.rsxtream.catalog.Program

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
internal fun LiveWatch(channel: LiveChannel, index: LiveCategories, group: String, selectGroup: (String) -> Unit, query: String, search: (String) -> Unit, favorites: Set<String>, toggleFavorite: (String) -> Unit, select: (String) -> Unit, back: () -> Unit, model: ActivationModel, lifecycle: Lifecycle) {
    val player = rememberPlaybackSession(lifecycle, reportError = model::reportPlayback)
    // Turns the streams into comparable url/format pairs, so the effect below reopens playback
    // only when their content changes, not when an equal list arrives in a new channel object.
    val streamKey = remember(channel) { channel.streams.map { it.url to it.format } }
    // Starts as null, so the first open for any channel always autoplays.
    var openedChannelId by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(channel.id, streamKey) {
        // Start playing at once on a channel change, or while the session is not stopped.
        player.open(channel.streams, autoPlay = openedChannelId != channel.id || !player.stopped)
        // Recorded only after open returns. A relaunch for the same channel after the session
        // stopped therefore leaves it stopped.
        openedChannelId = channel.id
    }
    // Saved across configuration changes such as rotation, unlike the other remembered state here.
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    ImmersivePlayback(fullscreen) { fullscreen = false }
    val guideRevision by model.guideRevision.collectAsState()
    // When the guide changes, the old onDispose runs first, so the model sees watchGuide(null)
    // before watchGuide with the new guide.
    DisposableEffect(channel.guide) {
        model.watchGuide(channel.guide)
        onDispose { model.watchGuide(null) }
    }
    // Reloads whenever the channel, its guide or the model's guide revision changes.
    val guide by produceState<Result<List<Program>>?>(null, channel.id, channel.guide, guideRevision) {
        // Cleared first so the panel shows the loading message instead of the previous channel's
        // programs while the new load runs.
        value = null
        value = try {
            // A channel with no guide yields an empty success, which GuidePanel reports as having
            // no program data rather than as a failure.
            Result.success(channel.guide?.let { model.program(it) }.orEmpty())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    // Kept in epoch seconds, the same unit GuidePanel compares against program start and end
    // times.
    var now by remember { mutableLongStateOf(Instant.now().epochSecond) }
    LaunchedEffect(Unit) {
        while (true) {
            now = Instant.now().epochSecond
            // With this 30-second tick, the current and next programs can switch up to 30 seconds
            // after a program boundary.
            delay(30_000)
        }
    }
    // Held here rather than in a layout branch, so the list's scroll position survives switching
    // between the wide, stacked and fullscreen views.
    val listState = rememberLazyListState()
    val tv = isTelevision()
    if (fullscreen) {
        VideoPanel(player, channel.name, fullscreen = true, toggleFullscreen = { fullscreen = false }, modifier = Modifier.fillMaxSize())
    } else {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            // TV always splits the screen; handhelds need a landscape viewport
            // of at least 500dp.
            val wide = tv || (maxWidth > maxHeight && maxWidth >= 500.dp)
            if (wide) {
                val panelGap = if (tv) 22.dp else 12.dp
                // A 900dp width gives 315dp; a 500dp width gives 175dp, which is raised to the
                // 218dp minimum.
                val listWidth = (maxWidth * 0.35f).coerceIn(218.dp, 400.dp)
                Row(
                    Modifier.fillMaxSize().padding(horizontal = panelGap, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Surface(
                        modifier = Modifier.width(listWidth).fillMaxHeight(),
                        shape = RoundedCornerShape(18.dp),
                        color = MaterialTheme.colorScheme.surface
                    ) {
                        ChannelBrowserContent(index, channel, group, selectGroup, query, search, favorites, select, listState, tv, back)
                    }
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // No back callback here; in this layout the browser content receives back
                        // instead.
                        NowPlayingHeader(channel, { toggleFavorite(channel.id) }, favorites.contains(channel.id))
                        VideoPanel(player, channel.name, fullscreen = false, toggleFullscreen = { fullscreen = true }, modifier = Modifier.weight(1f).fillMaxWidth())
                        GuidePanel(guide, now, channel.name, compact = true)
                    }
                }
            } else {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 12.dp).padding(bottom = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The stacked layout has no side list, so the header carries the back button.
                    NowPlayingHeader(channel, { toggleFavorite(channel.id) }, favorites.contains(channel.id), back)
                    VideoPanel(player, channel.name, fullscreen = false, toggleFullscreen = { fullscreen = true }, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                    GuidePanel(guide, now, channel.name, compact = false)
                    // Autofocus is off here, so touch layouts never get the startup focus move.
                    ChannelBrowser(index, channel.id, group, selectGroup, query, search, favorites, select, listState, false)
                }
            }
        }
    }
}

@Composable
private fun NowPlayingHeader(channel: LiveChannel, toggleFavorite: () -> Unit, liked: Boolean, back: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 49.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (back != null) IconButton(onClick = back) { BackIcon() }
        Column(
            modifier = Modifier.weight(1f).padding(start = if (back == null) 4.dp else 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(channel.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            channel.group?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Heart(liked, toggleFavorite)
    }
}

@Composable
internal fun ChannelBrowser(index: LiveCategories, currentId: String, group: String, selectGroup: (String) -> Unit, query: String, search: (String) -> Unit, favorites: Set<String>, select: (String) -> Unit, listState: LazyListState, autofocus: Boolean) {
    // Null when the group matches no option.
    val categoryId = index.option(group)?.key
    // Recomputed only when the index, category or query changes.
    val channels = remember(index, categoryId, query) { index.list(categoryId, query) }
    val focusRequester = remember { FocusRequester() }
    val inputMode = LocalInputModeManager.current
    // Focus the current channel once, after its row has been laid out.
    var startupFocusPending by remember { mutableStateOf(autofocus) }
    // Is -1 when the current channel is not in the filtered list.
    val selectedIndex = remember(channels, currentId) { channels.indexOfFirst { it.id == currentId } }
    LaunchedEffect(categoryId, query, autofocus) {
        // With a blank query this scrolls to the current channel, or to the top if it is absent;
        // any search scrolls to the top.
        listState.scrollToItem(if (query.isBlank()) selectedIndex.coerceAtLeast(0) else 0)
        // Stops here once focus has been placed, or when the current channel is not listed.
        if (!startupFocusPending || selectedIndex < 0) return@LaunchedEffect
        val selectedIsVisible = snapshotFlow { listState.layoutInfo.visibleItemsInfo.any { it.key == currentId } }
        // Waits at most 1.2 seconds for the row to become visible; laidOut is null on timeout.
        val laidOut = withTimeoutOrNull(1_200) { selectedIsVisible.first { it } }
        // Switches to keyboard (D-pad) input mode before the focus request below.
        inputMode.requestInputMode(InputMode.Keyboard)
        // Waits one frame so the mode change and layout settle before checking visibility again.
        withFrameNanos { }
        if (laidOut == true && listState.layoutInfo.visibleItemsInfo.any { it.key == currentId }) {
            // The flag stays true if the request fails, so the next relaunch from a category,
            // query or autofocus change tries again.
            startupFocusPending = !focusRequester.requestFocus()
        }
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LiveCategoryFilter(index, categoryId, selectGroup, query, search)
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).focusGroup(),
            state = listState,
            contentPadding = PaddingValues(top = 5.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Shows a placeholder item instead of an empty list.
            if (channels.isEmpty()) item { EmptyChannelList() }
            // Rows are keyed by channel id, which is what lets the visibility checks above compare
            // item keys with currentId.
            items(channels, key = { it.id }) { row ->
                ChannelListItem(row, currentId, focusRequester, select, favorites)
            }
        }
    }
}

/**
 * DateTimeFormatter is immutable, so one shared instance serves every call; withZone returns a new
 * formatter.
 */
private val guideTime = DateTimeFormatter.ofPattern("HH:mm")

@Composable
private fun GuidePanel(guide: Result<List<Program>>?, now: Long, title: String, compact: Boolean) {
    // Keyed on title and guide, so switching channel or reloading the guide closes an open
    // full-guide dialog.
    val showAll = remember(title, guide) { mutableStateOf(false) }
    val programs = guide?.getOrNull().orEmpty()
    // Start is inclusive and end exclusive: a 20:00–21:00 program is no longer current at exactly
    // 21:00.
    val current = programs.firstOrNull { now >= it.start && now < it.end }
    // Takes the first later program in list order, so this is the soonest one only when programs
    // are sorted by start.
    val next = programs.firstOrNull { it.start > now }
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Column(Modifier.padding(horizontal = 11.dp, vertical = if (compact) 1.dp else 4.dp)) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 29.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Yayın rehberi",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold
                )
                // The full-list button appears only when there are programs to list.
                if (programs.isNotEmpty()) TextButton(
                    onClick = { showAll.value = true },
                    modifier = Modifier.height(36.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp)
                ) {
                    GuideButtonLabel()
                }
            }
            // Reached while loading, on failure, and also when a loaded guide has neither a
            // running nor an upcoming program.
            if (current == null && next == null) {
                Text(
                    when {
                        guide == null -> "Rehber yükleniyor"
                        guide.isFailure -> "Rehber alınamadı"
                        else -> "Program bilgisi yok"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 7.dp)
                )
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    current?.let { ProgramItem(it, "Şu anda", Modifier.weight(1f)) }
                    next?.let { ProgramItem(it, "Sırada", Modifier.weight(1f)) }
                }
            }
        }
    }
    // The dialog gets the same showAll state together with the full program list and the current
    // program.
    if (showAll.value) Dialog(onDismissRequest = { showAll.value = false }) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface
        ) { GuidePanelContent(title, programs, current, showAll) }
    }
}

@Composable
private fun ProgramItem(program: Program, label: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top) {
        // Joins the label and the start time with " · ", giving a label followed by a time such as
        // "20:30".
        Text(
            listOfNotNull(label, formatTime(program.start)).joinToString(" · "),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary
        )
        Text(
            program.title,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Formats epoch seconds as HH:mm in the device's default zone, read on each call; 0 gives "00:00"
 * in UTC and "03:00" in UTC+3.
 */
internal fun formatTime(seconds: Long): String =
    guideTime.withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(seconds))
