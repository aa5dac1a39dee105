/*
 * Renders one catalog title as a grid cell, with artwork, a favorite heart overlaid at its
 * top-right corner, and the name below. Favorite state is read from the passed set, and changes go
 * out only through toggle with the title's id, so the caller owns the set and must supply the
 * updated one.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calroren.rsxtream.catalog.CatalogTitle

@Composable
internal fun TitleGridCell(title: CatalogTitle, favorites: Set<String>, toggle: (String) -> Unit) {
    Column {
        Box {
            // Aspect ratio is width over height, so a cell 100dp wide gets artwork about 132dp
            // tall.
            Artwork(title.artwork, title.name, Modifier.fillMaxWidth().aspectRatio(0.76f), false)
            // Drawn after the artwork so it sits above it; CircleShape rounds it fully.
            Surface(
                Modifier.align(Alignment.TopEnd).padding(6.dp),
                CircleShape,
                MaterialTheme.colorScheme.background.copy(0.86f),
            ) {
                Heart(title.id in favorites) { toggle(title.id) }
            }
        }
        // Long names stop at two lines and end in an ellipsis.
        Text(
            title.name,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}
