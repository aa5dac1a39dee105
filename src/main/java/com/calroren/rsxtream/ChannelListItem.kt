/*
 * Draws one clickable live-channel row: the name on the left, cut to one line with an ellipsis,
 * and a small heart when the channel's id is in favorites. The current channel's row gets the
 * container color and bold text. A click reports the row's id through select, and the caller
 * decides what happens next.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calroren.rsxtream.catalog.LiveChannel

/**
 * Only the current channel's row takes the focus requester, so the browser can focus it.
 */
@Composable
fun ChannelListItem(channel: LiveChannel, currentId: String, focusRequester: FocusRequester, select: (String) -> Unit, favorites: Set<String>) {
    // A row counts as current only when currentId equals its id exactly, so at most the rows
    // sharing that id are marked.
    val current = channel.id == currentId
    Surface(
        onClick = { select(channel.id) },
        modifier = if (current) Modifier.fillMaxWidth().focusRequester(focusRequester) else Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (current) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    ) {
        // The weighted name takes all the width the heart does not need, so the heart always sits
        // at the right edge.
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                channel.name,
                Modifier.weight(1f),
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Membership is checked by id, because the favorites set holds ids, not channels.
            if (channel.id in favorites) Icon(Icons.Filled.Favorite, "Favori", Modifier.size(16.dp), MaterialTheme.colorScheme.primary)
        }
    }
}
