/*
 * Lays out a channel browsing panel: a header row with a back button and a bold title, then a
 * ChannelBrowser over the given categories. The composable keeps no state of its own. The group,
 * query, favorites and scroll state come from the caller, and user choices go back through the
 * lambdas, so the caller must recompose with updated values.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calroren.rsxtream.catalog.LiveCategories
import com.calroren.rsxtream.catalog.LiveChannel

@Composable
fun ChannelBrowserContent(
    categories: LiveCategories,
    channel: LiveChannel,
    group: String,
    selectGroup: (String) -> Unit,
    query: String,
    search: (String) -> Unit,
    favorites: Set<String>,
    select: (String) -> Unit,
    browserState: LazyListState,
    television: Boolean,
    back: () -> Unit,
) {
    // The 10 dp horizontal padding applies to both the header row and the browser below it.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.padding(horizontal = 10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back lambda is passed straight through, so the caller decides what leaving this
            // panel does.
            IconButton(onClick = back) { BackIcon() }
            Text(
                text = "Kanallar",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        // Only the current channel's id is handed on, and autofocus simply follows the television
        // flag.
        ChannelBrowser(
            index = categories,
            currentId = channel.id,
            group = group,
            selectGroup = selectGroup,
            query = query,
            search = search,
            favorites = favorites,
            select = select,
            listState = browserState,
            autofocus = television,
        )
    }
}
