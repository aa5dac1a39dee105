/*
 * Decides what a connected device shows, in a fixed order: an open playback item, then an open
 * live channel, then a title's details, and otherwise the home grid. Each early branch returns, so
 * only one of these views is drawn. The items come from one remembered pass that splits the
 * library by section and adult flag, and LiveCategories indexes the channels for the category and
 * search filter. Favorites are local state that each toggle replaces with the model's result, and
 * the model's stopPlayback flow clears both playback and the open channel.
 */
package com.calroren.rsxtream

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.calroren.rsxtream.catalog.CatalogTitle
import com.calroren.rsxtream.catalog.Episode
import com.calroren.rsxtream.catalog.LiveCategories
import com.calroren.rsxtream.catalog.LiveChannel
import com.calroren.rsxtream.catalog.TitleKind
import kotlin.coroutines.cancellation.CancellationException

/**
 * Home of a connected device: the sections over a channel list and a title grid. Playback, a live
 * channel and a title's details each take the whole screen while open. Adult items stand only in
 * the ADULT section, which is offered only while the protected library is open.
 */
@Composable
@Suppress("LongMethod", "LongParameterList")
internal fun MediaHome(
    connected: ActivationScreen.Connected,
    lifecycle: Lifecycle,
    model: ActivationModel,
    unread: Int,
    protectedOpen: Boolean,
    closeProtected: () -> Unit,
    openInbox: () -> Unit,
    openSettings: () -> Unit,
) {
    val customerId = connected.customerId
    val library = connected.library
    // Section, open channel, group and query survive activity recreation through rememberSaveable.
    // Details and playing use plain remember and are lost with it.
    var section by rememberSaveable { mutableStateOf(Section.LIVE) }
    var channelId by rememberSaveable { mutableStateOf<String?>(null) }
    var group by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    var details by remember { mutableStateOf<CatalogTitle?>(null) }
    var playing by remember { mutableStateOf<PlaybackItem?>(null) }
    // This is keyed on customerId, so a different customer reloads their own favorites from the
    // model.
    var favorites by remember(customerId) { mutableStateOf(model.favorites(customerId)) }
    // The model returns the whole new set, which replaces the local one and triggers the list pass
    // below.
    val toggleFavorite: (String) -> Unit = { favorites = model.toggleFavorite(customerId, it) }
    // A stop from the panel leaves the player and the live channel.
    LaunchedEffect(model) { model.stopPlayback.collect { playing = null; channelId = null } }
    // Opening the protected library shows its section; closing it leaves that section.
    LaunchedEffect(protectedOpen) {
        if (protectedOpen) section = Section.ADULT else if (section == Section.ADULT) section = Section.LIVE
    }
    // An item is kept only when its adult flag matches whether the section is ADULT, so adult
    // items appear nowhere else. For example, in FAVORITES a liked adult movie is dropped by this
    // flag filter before the favorites test, while in ADULT every adult channel and title shows
    // whether liked or not. A null library or catalog gives empty lists.
    val (channels, titles) = remember(library, section, favorites) {
        val adult = section == Section.ADULT
        val live = library?.live?.channels.orEmpty().filter { it.adult == adult }
        val movies = library?.onDemand?.movies.orEmpty().filter { it.adult == adult }
        val series = library?.onDemand?.series.orEmpty().filter { it.adult == adult }
        when (section) {
            Section.LIVE -> live to emptyList()
            Section.MOVIES -> emptyList<LiveChannel>() to movies
            Section.SERIES -> emptyList<LiveChannel>() to series
            // Movies and series merge into one title list, and channels and titles are matched
            // against the same id set.
            Section.FAVORITES -> live.filter { it.id in favorites } to (movies + series).filter { it.id in favorites }
            Section.ADULT -> live to movies + series
        }
    }
    // The index is rebuilt only when the channel list changes, so changing the group or query
    // reuses it.
    val index = remember(channels) { LiveCategories(channels) }

    // Playback wins over every other view. Its closing lambda clears playing, which brings back
    // the view beneath it.
    playing?.let { item ->
        MediaPlayback(item, lifecycle, model.resumePoints, customerId, model::reportPlayback) { playing = null }
        return
    }
    // The open channel shows only while it belongs to the current section's channels. After a
    // section switch that drops it, the home grid returns even though channelId keeps its value.
    channels.firstOrNull { it.id == channelId }?.let { channel ->
        BackHandler { channelId = null }
        // LiveWatch receives setters for group, query and the open channel, so zapping or closing
        // there updates this state directly.
        LiveWatch(channel, index, group, { group = it }, query, { query = it }, favorites, toggleFavorite, { channelId = it }, { channelId = null }, model, lifecycle)
        return
    }
    details?.let { title ->
        BackHandler { details = null }
        // Only series load episodes; null while loading.
        val episodes by produceState<Result<List<Episode>>?>(null, title) {
            // The load restarts for each title. A non-series title succeeds at once with an empty
            // list, so nothing is fetched.
            value = try {
                Result.success(if (title.kind == TitleKind.SERIES) model.episodes(title) else emptyList())
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so leaving or replacing the title stops the load
                // instead of recording it as a failure.
                throw e
            } catch (e: Exception) {
                // Any other error becomes a failure result, which shows as a message instead of
                // crashing.
                Result.failure(e)
            }
        }
        LazyColumn(Modifier.fillMaxSize().safeDrawingPadding()) {
            item { IconButton({ details = null }) { BackIcon() } }
            item { MediaHomeTitleDetailsContent(title, model, customerId) { playing = it } }
            val loaded = episodes
            when {
                // Non-series titles add no rows here; the details content above receives the
                // playing setter.
                title.kind != TitleKind.SERIES -> Unit
                loaded == null -> item { CircularProgressIndicator(Modifier.padding(16.dp)) }
                loaded.isFailure -> item { Text("Bölümler alınamadı.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
                else -> items(loaded.getOrThrow(), key = { it.id }) { episode ->
                    TextButton({ playing = PlaybackItem("${title.id}:${episode.id}", episode.name, title.name, episode.streams) }, Modifier.fillMaxWidth()) {
                        // Rows are keyed by episode id. A click plays the episode under the
                        // combined id "titleId:episodeId"; for example, title "s7" with episode
                        // "12" gives "s7:12".
                        Text("Sezon ${episode.season} · Bölüm ${episode.number} · ${episode.name}", Modifier.fillMaxWidth())
                    }
                }
            }
        }
        return
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrandMark()
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The ADULT chip appears only while the protected library is open; every other
                // section is always offered.
                Section.entries.filter { it != Section.ADULT || protectedOpen }.forEach { entry ->
                    FilterChip(
                        entry == section,
                        { section = entry },
                        { Text(entry.label) },
                        leadingIcon = { entry.icon?.let { Icon(it, null) } ?: Icon(painterResource(R.drawable.ic_movies), null, Modifier.size(FilterChipDefaults.IconSize)) },
                    )
                }
            }
            IconButton(openInbox) {
                // The badge appears only for a positive unread count and shows the count itself.
                BadgedBox({ if (unread > 0) Badge { Text("$unread") } }) { Icon(Icons.Filled.Email, "Gelen kutusu") }
            }
            IconButton(openSettings) { Icon(Icons.Filled.Settings, "Ayarlar") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(section.title, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            if (connected.offline) Text("Çevrimdışı · kayıtlı kitaplık", color = MaterialTheme.colorScheme.error)
            // The lock button appears only in ADULT. Once protectedOpen turns false, the effect
            // above moves the section to LIVE.
            if (section == Section.ADULT) TextButton(closeProtected) { Text("Kitaplığı kilitle") }
        }
        if (connected.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Without a library, only a centered spinner fills the area.
        if (library == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            // group is stored as plain text, and option resolves it to a category; when there is
            // no match, a null key is passed on.
            if (section == Section.LIVE) LiveCategoryFilter(index, index.option(group)?.key, { group = it }, query, { query = it }, inline = true)
            // Only LIVE narrows channels by category and query; FAVORITES and ADULT show all of
            // their channels.
            val shown = if (section == Section.LIVE) index.list(index.option(group)?.key, query) else channels
            // The notice stands above the grid, which is still laid out, empty.
            if (shown.isEmpty() && titles.isEmpty()) Text("Bu bölümde içerik yok.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // One requester is shared by every channel row, and ChannelListItem attaches it only
            // to the open channel's row.
            val focus = remember { FocusRequester() }
            LazyVerticalGrid(
                GridCells.Adaptive(150.dp),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Channel rows span the full line, so they stack as a list above the 150 dp title
                // cells. Ids act as grid keys and must be unique across both lists.
                items(shown, key = { it.id }, span = { GridItemSpan(maxLineSpan) }) { row ->
                    ChannelListItem(row, channelId.orEmpty(), focus, { channelId = it }, favorites)
                }
                // A card click opens the title's details, and TitleGridCell gets the favorites and
                // the toggle for its heart.
                items(titles, key = { it.id }) { title ->
                    Card({ details = title }) { TitleGridCell(title, favorites, toggleFavorite) }
                }
            }
        }
    }
}
